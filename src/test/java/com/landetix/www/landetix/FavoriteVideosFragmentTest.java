/*
 * Posts five favourites for this device directly to the favourite URL, then opens
 * AS_VideosActivity on its Favourites tab. It checks that FavoriteVideosFragment lists them latest
 * first across its pages and opens details from a row. After the details screen removes that
 * favourite and the videos screen restarts, it checks that the list comes back without it. listOf
 * waits until both the adapter count and the laid-out child count reach the expected number, which
 * the tall h1000dp screen allows for all five rows.
 */
package com.landetix.www.landetix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.landetix.www.landetix.constants.AppUtils;
import com.landetix.www.landetix.fragment.FavoriteVideosFragment;
import com.landetix.www.landetix.net.JsonHttpClient;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** Job 3: the Favourites tab, paged from the server, opening details and reloading after a change. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class FavoriteVideosFragmentTest {

    @Test
    public void pagesTheFavouritesOpensDetailsAndReloadsAfterAFavouriteChanges() {
        TestSupport.startBackend();
        // As in a fresh start of the app: no favourite changed on a details screen yet
        AppUtils.favouritesChanged = 0;
        Context app = RuntimeEnvironment.getApplication();
        // The posts use the same device id the app sends, so the fragment's own request finds
        // these favourites.
        String uniqueId = AppUtils.getOrCreateDeviceId(app);
        // Five favourites, posted to the favourite URL as the details screen's button does: two pages of four.
        for (String id : new String[]{"ASbio000001", "ASphy000001", "AScha000001", "ASbio000002", "ASphy000002"}) {
            List<NameValuePair> form = Arrays.<NameValuePair>asList(new BasicNameValuePair("UniqueID", uniqueId),
                    new BasicNameValuePair("VideoID", id), new BasicNameValuePair("Favourite", "1"));
            // Each post must answer success 1; five is the limit the details test reaches, so all
            // five are accepted.
            assertEquals(1, new JsonHttpClient().request(AppUtils.videoFavouriteURL_New, "POST", form).optInt("success"));
        }
        ActivityController<AS_VideosActivity> videos =
                Robolectric.buildActivity(AS_VideosActivity.class, new Intent(app, AS_VideosActivity.class)).setup();
        ((TabLayout) videos.get().findViewById(R.id.tab_layout)).getTabAt(1).select();
        // The fragment at index 1 of the manager is the Favourites page.
        Fragment favourites = videos.get().getSupportFragmentManager().getFragments().get(1);
        assertEquals(FavoriteVideosFragment.class, favourites.getClass());

        // Four come on page 0 and one on page 1, so five rows mean the second page was requested
        // and appended.
        RecyclerView list = listOf(favourites, 5);
        // Newest first: ASphy000002, posted last, is Why Is the Sky Blue at the top.
        assertEquals("[Why Is the Sky Blue, Photosynthesis, Acids and Bases, Newton's Laws of Motion, The Cell]",
                TestSupport.visibleTexts(list).toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(5, list.getAdapter().getItemCount());
        // After further idling no other page arrives, the count stays five and the load-more
        // spinner is hidden.
        assertEquals(View.GONE, favourites.getView().findViewById(R.id.pb_load_more).getVisibility());

        // Row 0 is ASphy000002, so its click stores that id in asVideoId.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent open = shadowOf(videos.get()).getNextStartedActivity();
        assertEquals(AS_VideoDetailsActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("ASphy000002", AppUtils.asVideoId);

        // The videos screen is paused and stopped as when details covers it, so its later restart
        // exercises the path that reloads the list after a favourite change.
        videos.pause().stop();
        ActivityController<AS_VideoDetailsActivity> details = Robolectric.buildActivity(AS_VideoDetailsActivity.class, open).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        RecyclerView recommendations = details.get().findViewById(R.id.rv_video);
        // Waiting for recommendations means the details screen has loaded before the star is
        // tapped.
        TestSupport.waitUntil("the details", () -> recommendations.getAdapter().getItemCount() > 0);
        // ASphy000002 is a favourite, so this tap removes it.
        details.get().findViewById(R.id.favorite_btn).performClick();
        TestSupport.waitUntil("the removal", () -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.favorite_removed),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message)).getText().toString());
        details.pause().stop().destroy();
        // Restarting and resuming brings the tab back; the list now holds the four that remain,
        // still latest first.
        videos.restart().resume();

        assertEquals("[Photosynthesis, Acids and Bases, Newton's Laws of Motion, The Cell]",
                TestSupport.visibleTexts(listOf(favourites, 4)).toString());
        // Typed with a capital, the query still finds its video.
        assertEquals(1, TestSupport.filtered(listOf(favourites, 4), "Photo"));
    }

    /** The fragment's list once it holds this many videos. */
    private static RecyclerView listOf(Fragment fragment, int count) {
        TestSupport.waitUntil(count + " favourites", () -> {
            // getView is null until the fragment's view exists, so it is checked before the list
            // is looked up.
            RecyclerView list = fragment.getView() == null ? null : fragment.getView().findViewById(R.id.fv_rv_video);
            return list != null && list.getAdapter().getItemCount() == count && list.getChildCount() == count;
        });
        return fragment.getView().findViewById(R.id.fv_rv_video);
    }
}
