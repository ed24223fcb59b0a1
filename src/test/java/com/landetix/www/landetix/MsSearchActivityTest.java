/*
 * Tests the MS search screen together with the VideoDatabaseHelper and HtmlSearchAdapter rules it
 * depends on. The first test syncs titles from the backend into the database and narrows them with
 * the subject filter dialog and the typed query. It then taps a result to fill AppUtils for the
 * details screen, checks which dialog boxes are ticked, and checks that the once-a-second handler
 * stops on destroy. The other tests call the database and adapter directly. They check that
 * preview-only titles carry an HTML demo mark only without a subscription, that a marked title
 * still finds its id and links, and that the text filter ignores case.
 */
package com.landetix.www.landetix;

import static com.landetix.www.landetix.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.SearchView;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.landetix.www.landetix.adapter.HtmlSearchAdapter;
import com.landetix.www.landetix.constants.AppUtils;
import com.landetix.www.landetix.storage.VideoDatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Job 5: MS_SearchActivity, and the database and adapter rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class MsSearchActivityTest {

    /**
     * This HTML suffix is appended by getVideoTitles to a preview-only title when there is no
     * subscription, and the row renders it as " (Demo)".
     */
    private static final String MARK = " <font color=#EF5350><small>(Demo)</small></font>";

    @Test
    public void syncedTitlesNarrowedBySubjectAndTextOpenTheDetailsWithTheSearchText() {
        TestSupport.startBackend();
        // The static filter is cleared so the screen starts with no subject ticked.
        AppUtils.msSearchFilter = "";
        ActivityController<MS_SearchActivity> controller = Robolectric.buildActivity(MS_SearchActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MS_SearchActivity.class)).setup();
        MS_SearchActivity activity = controller.get();
        ListView list = activity.findViewById(R.id.search_list_view);
        TestSupport.waitUntil("the synced list", () -> list.getAdapter() != null);
        idle(100);
        assertEquals(11, list.getAdapter().getCount());
        // All eleven synced titles are listed, and the database holds eleven videos of type 2, the
        // type used for MS rows in the second test.
        assertEquals(11, new VideoDatabaseHelper(activity).getVideoCount(2));
        // Newest video number first; without a subscription the preview-only videos are marked.
        assertEquals("Long Division (Demo)", rowText(list, 0));
        // rowText reads the rendered text, so a marked title shows "(Demo)"; the fourth row is a
        // full video and has no mark.
        assertEquals("Nouns and Pronouns", rowText(list, 3));

        TestSupport.applyFilter(activity.findViewById(R.id.search_filter), List.of("Science"));
        // The button counts the ticked subjects in brackets, and Science alone leaves 3 titles.
        assertEquals("FILTER (1)", ((TextView) activity.findViewById(R.id.search_filter)).getText().toString());
        assertEquals(3, list.getAdapter().getCount());

        // "ma" is in the markup of every demo mark ("small"), but only one row shows it.
        SearchView searchView = activity.findViewById(R.id.search_view);
        // Passing false only filters without submitting; the count is polled because the adapter's
        // filter publishes its result asynchronously.
        searchView.setQuery("ma", false);
        TestSupport.waitUntil("the typed filter", () -> list.getAdapter().getCount() == 1);
        // getItem returns the stored title with its markup, whereas rowText returns what the user
        // sees.
        assertEquals("Simple Machines" + MARK, list.getAdapter().getItem(0));
        searchView.setQuery("water", false);
        TestSupport.waitUntil("the typed filter", () -> list.getAdapter().getItem(0).equals("The Water Cycle" + MARK));
        assertEquals(1, list.getAdapter().getCount());
        idle(100);
        assertEquals("The Water Cycle (Demo)", rowText(list, 0));

        // The tapped row's title, mark included, is what the screen uses to find the video, as
        // getVideoIdAndLinks does in the second test.
        list.performItemClick(list.getChildAt(0), 0, 0);
        idle(100);
        assertEquals(MS_VideoDetailsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("106", AppUtils.msVideoId);
        assertEquals("The Water Cycle" + MARK, AppUtils.msVideoTitle);
        assertTrue(AppUtils.msHighQualityUrl.endsWith("/media/106-high.mp4"));
        assertTrue(AppUtils.msPreviewLowQualityUrl.endsWith("/media/106-preview-low.mp4"));
        // What the details request sends as VideoClickedFrom and SearchValue
        assertEquals(2, AppUtils.msVideoClickedFrom);
        assertEquals("water", AppUtils.msSearchValue);

        // Unticking every box brings back every title.
        TestSupport.applyFilter(activity.findViewById(R.id.search_filter), List.of());
        // With nothing ticked, the label drops its count and all 11 titles return.
        assertEquals("FILTER", ((TextView) activity.findViewById(R.id.search_filter)).getText().toString());
        assertEquals(11, list.getAdapter().getCount());

        // A subject whose name holds another's: choosing it leaves the other unticked.
        new VideoDatabaseHelper(activity).insertVideo("112", "Binary Numbers", "0112", "Computer Science", 2, 1,
                "h", "m", "lm", "l", "ph", "pm", "plm", "pl");
        TestSupport.applyFilter(activity.findViewById(R.id.search_filter), List.of("Computer Science"));
        assertEquals(1, list.getAdapter().getCount());
        activity.findViewById(R.id.search_filter).performClick();
        idle(500);
        ViewGroup boxes = ShadowDialog.getLatestDialog().findViewById(R.id.ll_dialog_checkbox);
        for (int i = 0; i < boxes.getChildCount(); i++) {
            CheckBox box = (CheckBox) boxes.getChildAt(i);
            // Each assertion message is the box's own text, and a box must be ticked exactly when
            // it reads "Computer Science".
            assertEquals(box.getText().toString(), box.getText().toString().equals("Computer Science"), box.isChecked());
        }

        // Leaving the screen stops its once-a-second refresh.
        controller.pause().stop().destroy();
        // No pending what-0 message after destroy means the refresh callbacks were removed from
        // the handler.
        assertFalse(activity.handler.hasMessages(0));
    }

    @Test
    public void demoMarkOnlyOnMsTitlesWithoutSubscriptionAndTheLinksFoundFromAMarkedTitle() {
        Application app = RuntimeEnvironment.getApplication();
        VideoDatabaseHelper db = new VideoDatabaseHelper(app);
        // The sixth argument is 1 here and 0 for video 202, and only 202 gets the mark below; the
        // last eight arguments are the links.
        db.insertVideo("201", "Whole Video", "0201", "Maths", 2, 1, "p1", "p2", "p3", "p4", "d1", "d2", "d3", "d4");
        db.insertVideo("202", "Preview Only", "0202", "Maths", 2, 0, "q1", "q2", "q3", "q4", "e1", "e2", "e3", "e4");
        db.insertVideo("ASx", "Free Section", "2019-01-01 10:00:00", "Biology", 1, 0, "", "", "", "", "", "", "", "");

        // 202 is listed before 201, and only 202 is marked. The type 1 row stays unmarked even
        // though its sixth argument is also 0.
        assertEquals(List.of("Preview Only" + MARK, "Whole Video"), db.getVideoTitles("", 2, app));
        assertEquals(List.of("Free Section"), db.getVideoTitles("", 1, app));
        // The marked title matches as listed, and the result joins the id and eight links with
        // "#": 202, then q1 to q4 and e1 to e4.
        assertEquals("202#q1#q2#q3#q4#e1#e2#e3#e4", db.getVideoIdAndLinks("Preview Only" + MARK, 2));

        app.getSharedPreferences("BillingManagerSharedPrefs", 0).edit().putInt("SubscriptionStatus", 1).commit();
        // With status 1 the same query returns the preview-only title without its mark.
        assertEquals(List.of("Preview Only", "Whole Video"), db.getVideoTitles("", 2, app));
    }

    @Test
    public void theTextFilterIgnoresCaseAndAnEmptyTextBringsBackEveryTitle() {
        HtmlSearchAdapter adapter = new HtmlSearchAdapter(List.of("Fractions Made Easy", "Tenses" + MARK));
        // "mADE" matches "Made" regardless of case, leaving one item.
        adapter.getFilter().filter("mADE");
        TestSupport.waitUntil("the filter", () -> adapter.getCount() == 1);
        assertEquals("Fractions Made Easy", adapter.getItem(0));
        // An empty text restores both items.
        adapter.getFilter().filter("");
        TestSupport.waitUntil("the full list", () -> adapter.getCount() == 2);
    }

    /** The text a row of the list shows, as the user reads it. */
    private static String rowText(ListView list, int position) {
        // getChildAt counts only rows on screen, so the position is offset by the first visible
        // one; a row off screen gives null.
        return ((TextView) list.getChildAt(position - list.getFirstVisiblePosition())
                .findViewById(R.id.stringName)).getText().toString();
    }
}
