package com.landetix.www.landetix;

import static com.landetix.www.landetix.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.landetix.www.landetix.constants.AppUtils;
import com.landetix.www.landetix.net.JsonHttpClient;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import backend.BackendServer;

/** Job 3: FavoriteVideosFragment2, the Favourites tab of MS_VideosActivity. */
@RunWith(RobolectricTestRunner.class)
// A short screen: the list binds the last row of page 0, which asks for page 1, only when scrolled to it.
@Config(qualifiers = "h300dp")
public class FavoriteVideosFragment2Test {

    @Test
    public void favouritesArePagedAndATapOpensTheDetailsOfThatVideo() throws JSONException, InterruptedException {
        TestSupport.startBackend();
        // As in a fresh start of the app: no favourite changed on a details screen yet
        AppUtils.favouritesChanged = 0;
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("BillingManagerSharedPrefs", 0).edit().putInt("SubscriptionStatus", 1).commit();
        // Five favourites of this device (the server's limit), the latest added first: two pages of 4.
        String uniqueId = AppUtils.getOrCreateDeviceId(app);
        for (String id : new String[]{"101", "102", "103", "105", "108"}) {
            List<NameValuePair> form = List.of(new BasicNameValuePair("UniqueID", uniqueId),
                    new BasicNameValuePair("VideoID", id), new BasicNameValuePair("Favourite", "1"));
            assertEquals(1, new JsonHttpClient().request(AppUtils.subjectVideoFavouriteUrl, "POST", form).getInt("success"));
        }
        MS_VideosActivity activity = Robolectric.buildActivity(MS_VideosActivity.class,
                new Intent(app, MS_VideosActivity.class)).setup().get();
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(1).select();
        RecyclerView list = activity.findViewById(R.id.fv_rv_video);
        TestSupport.waitUntil("page 0", () -> list.getAdapter().getItemCount() == 4);
        assertEquals("Nouns and Pronouns", title(list, 0));
        // Binding the last row asks for page 1; bound again while page 1 is on its way, it asks for nothing more.
        BackendServer.holdingAnswers(() -> {
            list.scrollToPosition(3);
            idle(100);
            list.getAdapter().notifyItemChanged(3);
            idle(100);
        });
        settlesAt(list, 5);
        list.scrollToPosition(4);
        idle(100);
        assertEquals("Fractions Made Easy", title(list, 4));

        list.getLayoutManager().findViewByPosition(4).findViewById(R.id.lyt_parent).performClick();
        idle(800);
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertNotNull(details);
        assertEquals(MS_VideoDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(4, AppUtils.msVideoClickedFrom);
        assertEquals("101", AppUtils.msVideoId);
        assertEquals("Fractions Made Easy", AppUtils.msVideoTitle);
        assertTrue(AppUtils.msHighQualityUrl.endsWith("/media/101-high.mp4"));
        assertTrue(AppUtils.msPreviewLowQualityUrl.endsWith("/media/101-preview-low.mp4"));

        // Pulled to refresh while page 1 is on its way, the list starts again from page 0.
        TestSupport.pullDown(activity.findViewById(R.id.fv_swipe_container));
        TestSupport.waitUntil("page 0 again", () -> shownList(activity) != list && shownList(activity).getAdapter().getItemCount() == 4);
        RecyclerView second = shownList(activity);
        BackendServer.holdingAnswers(() -> {
            second.scrollToPosition(3);
            idle(100);
            TestSupport.pullDown(activity.findViewById(R.id.fv_swipe_container));
        });
        TestSupport.waitUntil("the list made again", () -> shownList(activity) != second);
        RecyclerView reloaded = shownList(activity);
        settlesAt(reloaded, 4);
        assertEquals("Nouns and Pronouns", title(reloaded, 0));

        // Typed with a capital, the query still finds its video.
        assertEquals(1, TestSupport.filtered(reloaded, "Nouns"));
    }

    private static RecyclerView shownList(MS_VideosActivity activity) {
        return activity.findViewById(R.id.fv_rv_video);
    }

    /** Waits for the list to hold this many videos, then for any other page asked for, and checks it holds them still. */
    private static void settlesAt(RecyclerView list, int count) throws InterruptedException {
        TestSupport.waitUntil(count + " videos", () -> list.getAdapter().getItemCount() >= count);
        TestSupport.awaitTasks();
        assertEquals(count, list.getAdapter().getItemCount());
    }

    private static String title(RecyclerView list, int position) {
        View row = list.getLayoutManager().findViewByPosition(position);
        return ((TextView) row.findViewById(R.id.title)).getText().toString();
    }
}
