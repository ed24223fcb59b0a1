/*
 * Opens AS_VideosActivity with a bare intent and checks its toolbar title, its two tabs and the
 * fragment behind each page. It checks that a drag leaves the page unchanged while selecting a tab
 * moves it, and that the search item starts AS_SearchActivity. asSearchFilter is preset to a
 * category first, so the last assertion shows the search screen starting with the generic FILTER
 * label rather than that category.
 */
package com.landetix.www.landetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.widget.TextView;

import com.landetix.www.landetix.constants.AppUtils;
import com.landetix.www.landetix.fragment.FavoriteVideosFragment;
import com.landetix.www.landetix.fragment.HomeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 1: the free section's screen with its Home and Favourites tabs and its search item. */
@RunWith(RobolectricTestRunner.class)
public class AsVideosActivityTest {

    @Test
    public void showsTwoTabsThatDoNotSwipeAndSearchesWithoutACategory() {
        TestSupport.startBackend();
        AppUtils.asSearchFilter = "Biology"; // as a show-all screen leaves it
        Intent start = new Intent(RuntimeEnvironment.getApplication(), AS_VideosActivity.class); // as MainActivity
        AS_VideosActivity activity = Robolectric.buildActivity(AS_VideosActivity.class, start).setup().get();

        assertTrue(((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString().startsWith("Fun with "));
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Home", tabs.getTabAt(0).getText());
        assertEquals("Favourites", tabs.getTabAt(1).getText());
        ViewPager pager = activity.findViewById(R.id.view_pager);
        FragmentPagerAdapter pages = (FragmentPagerAdapter) pager.getAdapter();
        // The adapter's getItem tells which fragment class backs the current page.
        assertTrue(pages.getItem(pager.getCurrentItem()) instanceof HomeFragment);

        swipeLeft(pager);
        // The pager is still on page 0 after a drag that covered most of its width, so swiping
        // between tabs is turned off.
        assertEquals(0, pager.getCurrentItem());
        tabs.getTabAt(1).select();
        // Selecting the tab moves the pager; the wait covers the page change.
        TestSupport.waitUntil("the favourites page", () -> pager.getCurrentItem() == 1);
        assertTrue(pages.getItem(pager.getCurrentItem()) instanceof FavoriteVideosFragment);

        // The search item's click starts AS_SearchActivity; built from that intent, it shows
        // FILTER, not the Biology left in asSearchFilter.
        shadowOf(activity).clickMenuItem(R.id.search);
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(AS_SearchActivity.class.getName(), search.getComponent().getClassName());
        AS_SearchActivity searchScreen = Robolectric.buildActivity(AS_SearchActivity.class, search).setup().get();
        assertEquals("FILTER", ((TextView) searchScreen.findViewById(R.id.search_filter)).getText().toString());
    }

    /** A finger dragged from right to left across the pager. */
    private static void swipeLeft(ViewPager pager) {
        // Every event shares the down time t, and each move is 10 ms after the previous one.
        long t = SystemClock.uptimeMillis();
        float y = pager.getHeight() / 2f;
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, pager.getWidth() - 10, y, 0));
        // Ten moves each step left by a twelfth of the width; on a 1200 px pager x goes from 1190
        // down to 190.
        for (int i = 1; i <= 10; i++) {
            float x = pager.getWidth() - 10 - i * pager.getWidth() / 12f;
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        // The up event lands near the left edge, 110 ms after the down.
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, 20, y, 0));
        TestSupport.waitUntil("the pager to settle", () -> !pager.isFakeDragging());
    }
}
