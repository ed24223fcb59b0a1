/*
 * Tests MS_ShowAllVideosActivity for one subject against the local backend. The screen titles its
 * toolbar from the Subject extra and loads the subject's videos four to a page, asking for the
 * next page when the last loaded row is bound. A tap on a video fills AppUtils for the details
 * screen. The toolbar search opens MS_SearchActivity already filtered to that subject. The second
 * test holds the AsyncTask page loads in a list, to check that a page still loading is not
 * requested again.
 */
package com.landetix.www.landetix;

import static com.landetix.www.landetix.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;
import android.widget.TextView;

import com.landetix.www.landetix.constants.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

/** Job 4: MS_ShowAllVideosActivity, opened from a subject's show-all button. */
@RunWith(RobolectricTestRunner.class)
public class MsShowAllVideosActivityTest {

    @Test
    public void theSubjectsVideosPagedATapOpensTheDetailsAndSearchKeepsTheSubject() {
        TestSupport.startBackend();
        Application app = RuntimeEnvironment.getApplication();
        // With a subscription, titles come back unmarked, so the fifth row reads "Long Division";
        // without one, the search screen shows it as "Long Division (Demo)".
        app.getSharedPreferences("BillingManagerSharedPrefs", 0).edit().putInt("SubscriptionStatus", 1).commit();
        // The filter is cleared so that, later on, only the subject carried over from this screen
        // is ticked in the search screen.
        AppUtils.msSearchFilter = "";
        // The Intent as MS_VideoDetailsActivity.startShowAllVideos builds it
        Intent intent = new Intent(app, MS_ShowAllVideosActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("Subject", "Mathematics");
        MS_ShowAllVideosActivity activity = Robolectric.buildActivity(MS_ShowAllVideosActivity.class, intent).setup().get();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("Mathematics", toolbar.getTitle().toString());

        // Five videos, four a page: page 1 is asked for when the last row of page 0 is bound.
        RecyclerView list = activity.findViewById(R.id.rv_video);
        // The count of 5 is page 0's four videos plus the single video of page 1.
        TestSupport.waitUntil("both pages", () -> list.getAdapter().getItemCount() == 5);
        // Scrolling lays out the fifth row so its title can be read and tapped.
        list.scrollToPosition(4);
        idle(100);
        assertEquals("Long Division", ((TextView) list.getLayoutManager().findViewByPosition(4)
                .findViewById(R.id.title)).getText().toString());

        list.getLayoutManager().findViewByPosition(4).findViewById(R.id.lyt_parent).performClick();
        idle(900);
        assertEquals(MS_VideoDetailsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // This screen records click source 6, and video 111 is the fifth, on page 1.
        assertEquals(6, AppUtils.msVideoClickedFrom);
        assertEquals("111", AppUtils.msVideoId);
        assertEquals("Long Division", AppUtils.msVideoTitle);
        assertTrue(AppUtils.msHighQualityUrl.endsWith("/media/111-high.mp4"));
        assertTrue(AppUtils.msPreviewLowQualityUrl.endsWith("/media/111-preview-low.mp4"));

        // performIdentifierAction runs the search menu item as if it were tapped.
        toolbar.getMenu().performIdentifierAction(R.id.search, 0);
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(MS_SearchActivity.class.getName(), search.getComponent().getClassName());
        MS_SearchActivity searchActivity = Robolectric.buildActivity(MS_SearchActivity.class, search).setup().get();
        ListView found = searchActivity.findViewById(R.id.search_list_view);
        TestSupport.waitUntil("the search list", () -> found.getAdapter() != null);
        assertEquals("FILTER (1)", ((TextView) searchActivity.findViewById(R.id.search_filter)).getText().toString());
        // "FILTER (1)" shows the one subject carried over, and the list holds just its 5 videos.
        assertEquals("only the subject's videos", 5, found.getAdapter().getCount());
    }

    @Test
    public void aPageStillLoadingIsNotAskedForAgain() {
        TestSupport.startBackend();
        // The screen's page loads wait here until the test runs them.
        List<Runnable> loads = new ArrayList<>();
        // From here, AsyncTask work is added to the list instead of running, so the test decides
        // when each page load runs.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MS_ShowAllVideosActivity.class)
                .putExtra("Subject", "Mathematics");
        RecyclerView list = Robolectric.buildActivity(MS_ShowAllVideosActivity.class, intent).setup().get()
                .findViewById(R.id.rv_video);
        // Running the first queued load delivers page 0, four videos.
        loads.remove(0).run();
        idle(100);
        assertEquals(4, list.getAdapter().getItemCount());
        // Page 1 is asked for; the last row is bound again before it arrives.
        list.getAdapter().notifyDataSetChanged();
        idle(100);
        while (!loads.isEmpty()) {
            loads.remove(0).run();
            idle(100);
        }
        // Running every queued load gives exactly 5, so page 1's single video was added only once.
        assertEquals(5, list.getAdapter().getItemCount());
    }
}
