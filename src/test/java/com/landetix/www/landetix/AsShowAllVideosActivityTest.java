package com.landetix.www.landetix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.Filterable;
import android.widget.TextView;

import com.landetix.www.landetix.constants.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

/** Job 4: a category's show-all screen, paged from the server; and the text filter of its list adapter. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class AsShowAllVideosActivityTest {

    private AS_ShowAllVideosActivity activity;
    private RecyclerView list;

    /** Opens Biology's show-all screen as the home screen's show-all button does and waits for its six videos. */
    @Before
    public void openBiology() {
        TestSupport.startBackend();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AS_ShowAllVideosActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("Category", "Biology");
        activity = Robolectric.buildActivity(AS_ShowAllVideosActivity.class, intent).setup().get();
        list = activity.findViewById(R.id.rv_video);
        TestSupport.waitUntil("Biology's six videos on two pages", () -> list.getChildCount() == 6);
    }

    /** The search screen's filter is static: leave none for the tests that follow. */
    @After
    public void clearSearchFilter() {
        AppUtils.asSearchFilter = "";
    }

    @Test
    public void listsTheCategoryPagedOpensDetailsAndSearchesWithinTheCategory() {
        assertEquals("Biology", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        assertEquals("[The Cell, 14 Mar 2019, Photosynthesis, 20 Feb 2019, The Human Heart, 11 Jan 2019, "
                        + "Why Do We Sleep, 05 Dec 2018, How Plants Drink Water, 02 Nov 2018, Blood Groups, 09 Oct 2018]",
                TestSupport.visibleTexts(list).toString());

        list.findViewHolderForAdapterPosition(5).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(AS_VideoDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("ASbio000006", AppUtils.asVideoId);

        shadowOf(activity).clickMenuItem(R.id.search);
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(AS_SearchActivity.class.getName(), search.getComponent().getClassName());
        AS_SearchActivity searchScreen = Robolectric.buildActivity(AS_SearchActivity.class, search).setup().get();
        assertEquals("FILTER (1)", ((TextView) searchScreen.findViewById(R.id.search_filter)).getText().toString());
    }

    @Test
    public void filterMatchesTitlesAnywhereAndAnEmptyQueryRestoresTheList() {
        filter("the");
        assertEquals("[The Cell, 14 Mar 2019, Photosynthesis, 20 Feb 2019, The Human Heart, 11 Jan 2019]",
                TestSupport.visibleTexts(list).toString());
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertEquals("ASbio000002", AppUtils.asVideoId);

        filter("");
        assertEquals(6, list.getChildCount());
    }

    private void filter(String query) {
        ((Filterable) list.getAdapter()).getFilter().filter(query);
        TestSupport.waitUntil("the filter", () -> list.getAdapter().getItemCount() == (query.isEmpty() ? 6 : 3));
    }
}
