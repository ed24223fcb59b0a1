package com.landetix.www.landetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.SearchView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.landetix.www.landetix.adapter.StringSearchAdapter;
import com.landetix.www.landetix.constants.AppUtils;
import com.landetix.www.landetix.storage.VideoDatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 5 of issue 9: the AS search screen, and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class AsSearchActivityTest {

    private static final List<String> ALL_NEWEST_FIRST = Arrays.asList("The Cell", "Newton's Laws of Motion",
            "Acids and Bases", "Photosynthesis", "Why Is the Sky Blue", "What Is Rust", "The Human Heart",
            "Magnets & Magnetic Fields", "States of Matter", "Why Do We Sleep", "Sound Waves",
            "The Periodic Table", "How Plants Drink Water", "Friction", "Blood Groups");

    @Test
    public void searchSyncsListsNarrowsFiltersAndOpensTheDetails() {
        TestSupport.startBackend();
        // What an earlier sync left: version 2 and a video the server no longer has.
        VideoDatabaseHelper db = new VideoDatabaseHelper(RuntimeEnvironment.getApplication());
        db.insertSettingsIfEmpty("2", 1);
        db.insertVideo("gone1", "Gone Video", "2020-01-01 00:00:00", "Biology", 1, 1, "", "", "", "", "", "", "", "");

        AppUtils.asSearchFilter = ""; // as AS_VideosActivity's search item leaves it
        ActivityController<AS_SearchActivity> controller = Robolectric.buildActivity(AS_SearchActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AS_SearchActivity.class)).setup();
        AS_SearchActivity activity = controller.get();
        final ListView list = activity.findViewById(R.id.search_list_view);
        TestSupport.waitUntil("the search sync", () -> list.getAdapter() != null);

        // delete=1: the table is replaced and the server's version stored.
        assertEquals("3", db.getVersionNo(1));
        assertEquals(15, db.getVideoCount(1));
        assertEquals(ALL_NEWEST_FIRST, titles(list));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(TestSupport.visibleTexts(list).contains("The Cell"));

        SearchView searchView = activity.findViewById(R.id.search_view);
        EditText query = searchView.findViewById(R.id.search_src_text);
        type(query, list, "the", Arrays.asList("The Cell", "Photosynthesis", "Why Is the Sky Blue",
                "The Human Heart", "The Periodic Table"));
        query.setText("abcdefghijklmnopqrstuvwxyz0123");
        assertEquals("abcdefghijklmnopqrstuvwxy", searchView.getQuery().toString());

        TextView filterButton = activity.findViewById(R.id.search_filter);
        Dialog dialog = TestSupport.applyFilter(filterButton, Arrays.asList("Biology", "Chemistry"));
        assertEquals(Arrays.asList("Biology", "Physics", "Chemistry"),
                TestSupport.visibleTexts(dialog.findViewById(R.id.ll_dialog_checkbox)));
        assertFalse(dialog.isShowing());
        assertEquals("FILTER (2)", filterButton.getText().toString());
        assertEquals(Arrays.asList("The Cell", "Acids and Bases", "Photosynthesis", "What Is Rust",
                "The Human Heart", "States of Matter", "Why Do We Sleep", "The Periodic Table",
                "How Plants Drink Water", "Blood Groups"), titles(list));

        type(query, list, "human ", Arrays.asList("The Human Heart"));
        list.performItemClick(list.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(AS_VideoDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("ASbio000003", AppUtils.asVideoId);
        // The details request adds SearchValue = asSearchValue when Type (asVideoClickedFrom) is 2.
        assertEquals("human", AppUtils.asSearchValue);
        assertEquals(2, AppUtils.asVideoClickedFrom);

        // Unticking every box brings back every title.
        TestSupport.applyFilter(filterButton, List.of());
        assertEquals("FILTER", filterButton.getText().toString());
        assertEquals(ALL_NEWEST_FIRST, titles(list));

        // Leaving the screen stops its once-a-second check.
        controller.pause().stop().destroy();
        assertFalse(activity.handler.hasMessages(0));
    }

    @Test
    public void titleFilterKeepsTheTickedCategoriesNewestFirst() {
        Context context = RuntimeEnvironment.getApplication();
        VideoDatabaseHelper db = new VideoDatabaseHelper(context);
        String[][] rows = {{"b1", "Old Bio", "2018-01-05 10:00:00", "Biology"},
                {"c1", "New Chem", "2019-05-01 10:00:00", "Chemistry"},
                {"p1", "Newest Phys", "2019-09-01 10:00:00", "Physics"},
                {"b2", "Mid Bio", "2018-06-01 10:00:00", "Biology"}};
        for (String[] r : rows) {
            db.insertVideo(r[0], r[1], r[2], r[3], 1, 1, "", "", "", "", "", "", "", "");
        }
        assertEquals(Arrays.asList("New Chem", "Mid Bio", "Old Bio"), db.getVideoTitles("Biology,Chemistry", 1, context));
        assertEquals(Arrays.asList("Newest Phys", "New Chem", "Mid Bio", "Old Bio"), db.getVideoTitles("", 1, context));
    }

    @Test
    public void searchAdapterKeepsTitlesContainingTheTextInAnyCase() {
        StringSearchAdapter adapter = new StringSearchAdapter(Arrays.asList("xABCy", "abc", "other"));
        filter(adapter, "aBc");
        assertEquals(Arrays.asList("xABCy", "abc"), titles(adapter));
        filter(adapter, "");
        assertEquals(Arrays.asList("xABCy", "abc", "other"), titles(adapter));
    }

    /** Types into the search field and waits until the list shows the expected titles. */
    private static void type(EditText query, ListView list, String text, List<String> expected) {
        query.setText(text);
        TestSupport.waitUntil("the list narrowed by \"" + text + "\" to " + expected, () -> titles(list).equals(expected));
    }

    private static void filter(StringSearchAdapter adapter, String text) {
        final boolean[] done = {false};
        adapter.getFilter().filter(text, count -> done[0] = true);
        TestSupport.waitUntil("the filter", () -> done[0]);
    }

    private static List<String> titles(ListView list) {
        return titles(list.getAdapter());
    }

    private static List<String> titles(ListAdapter adapter) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(adapter.getItem(i).toString());
        }
        return titles;
    }
}
