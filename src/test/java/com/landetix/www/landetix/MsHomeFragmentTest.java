/*
 * Checks the Home tab of MS_VideosActivity against the local backend, once for a subscriber and
 * once for a user without a subscription. openHome starts the backend, builds the activity and
 * waits for its three subject rows. The subscriber test reads those rows through row and taps the
 * show-all button, a video and the subscribe button. It then checks the intents started and the
 * AppUtils fields a video tap fills for the details screen. Without a subscription, the screen
 * starts the demo screen over MainActivity.
 */
package com.landetix.www.landetix;

import static com.landetix.www.landetix.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.landetix.www.landetix.constants.AppUtils;
import com.landetix.www.landetix.storage.VideoDatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;


/** Job 2: MSHomeFragment, the Home tab of MS_VideosActivity. */
@RunWith(RobolectricTestRunner.class)
public class MsHomeFragmentTest {

    @Test
    public void subjectsWithTheirVideosOpenShowAllDetailsAndThePurchase() {
        // Status 1 is written before the activity is built, so the Home tab sees a subscriber from
        // the moment it is created.
        RuntimeEnvironment.getApplication().getSharedPreferences("BillingManagerSharedPrefs", 0).edit()
                .putInt("SubscriptionStatus", 1).commit();
        MS_VideosActivity activity = openHome();
        RecyclerView subjects = activity.findViewById(R.id.rv_video);

        List<String> texts = TestSupport.visibleTexts(subjects);
        assertEquals("Mathematics", texts.get(0));
        // Only Mathematics has a fixed position; the other subjects and the video titles are
        // checked as present in any order.
        assertTrue(texts.containsAll(List.of("Science", "English", "Fractions Made Easy", "Our Solar System")));
        RecyclerView maths = row(subjects, 0).findViewById(R.id.recycler_view_list);
        assertEquals("the server's four newest of the subject", 4, maths.getAdapter().getItemCount());
        assertEquals("Already subscribed", ((TextView) activity.findViewById(R.id.tv_subscribe)).getText().toString());
        // This reads back the version row the screen stored from the backend reply.
        assertEquals("the version row is stored from the reply", "1,0,1.0,0",
                new VideoDatabaseHelper(activity).checkAppVersion(0, 0, "", 0, 1));
        // A null next intent means no screen was started, so a subscriber is not sent to the demo
        // screen.
        assertNull("a subscriber stays here", shadowOf(activity).getNextStartedActivity());

        row(subjects, 0).findViewById(R.id.section_show_all_button).performClick();
        idle(800);
        Intent showAll = shadowOf(activity).getNextStartedActivity();
        assertEquals(MS_ShowAllVideosActivity.class.getName(), showAll.getComponent().getClassName());
        // The show-all intent names its subject in the "Subject" extra, which
        // MS_ShowAllVideosActivity uses as its title.
        assertEquals("Mathematics", showAll.getStringExtra("Subject"));

        // Tapping the first video of the Mathematics row fills the global details fields with that
        // video's id, title and links.
        row(maths, 0).findViewById(R.id.lyt_parent).performClick();
        idle(100);
        assertEquals(MS_VideoDetailsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The click source is 1 for the Home tab, while the search screen gives 2 and the show-all
        // screen 6.
        assertEquals(1, AppUtils.msVideoClickedFrom);
        assertEquals("101", AppUtils.msVideoId);
        assertEquals("Fractions Made Easy", AppUtils.msVideoTitle);
        assertTrue(AppUtils.msHighQualityUrl.endsWith("/media/101-high.mp4"));
        assertTrue(AppUtils.msPreviewLowQualityUrl.endsWith("/media/101-preview-low.mp4"));

        // The subscribe tap reports SubscribeClickFrom 3 and the billing stand-in answers unpaid
        String uniqueId = AppUtils.getOrCreateDeviceId(activity);
        activity.findViewById(R.id.tv_subscribe).performClick();
        idle(500);
        // This screen reports SubscribeClickFrom 3, where the demo screen reports 1.
        assertEquals("3", TestSupport.awaitRequest("subscribe_click.php", uniqueId).get("SubscribeClickFrom"));
        assertEquals("Purchase not completed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutSubscriptionTheDemoScreenOpensAndTheButtonOffersTheSubscription() {
        MS_VideosActivity activity = openHome();

        assertEquals("Subscribe", ((TextView) activity.findViewById(R.id.tv_subscribe)).getText().toString());
        // The demo screen, over MainActivity as its back stack
        assertEquals(MS_DemoVideosActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** MS_VideosActivity as the app opens it; returns once the Home tab has its subjects. */
    private static MS_VideosActivity openHome() {
        TestSupport.startBackend();
        MS_VideosActivity activity = Robolectric.buildActivity(MS_VideosActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MS_VideosActivity.class)).setup().get();
        RecyclerView subjects = activity.findViewById(R.id.rv_video);
        // The wait is for exactly three subjects; the idle after it lets the row views be laid out
        // before row looks them up.
        TestSupport.waitUntil("the subjects", () -> subjects.getAdapter().getItemCount() == 3);
        idle(600);
        return activity;
    }

    private static View row(RecyclerView list, int position) {
        // findViewByPosition gives null for a position that is not laid out, so only the positions
        // visible after openHome are used.
        return list.getLayoutManager().findViewByPosition(position);
    }
}
