/*
 * Checks MS_VideosActivity for a subscribed user. It must show Home and Favourites tabs over a
 * pager that ignores swipes but follows tab selection, title its toolbar, and open
 * MS_SearchActivity from the search item with the subject search filter cleared. The swipe is
 * built from raw touch events, so the pager's own touch handling is exercised rather than a call
 * to setCurrentItem.
 */
package com.landetix.www.landetix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;

import com.landetix.www.landetix.constants.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** Job 1: the subscription section's tab screen, as MainActivity opens it for a subscriber. */
@RunWith(RobolectricTestRunner.class)
public class MsVideosActivityTest {

    @Test
    public void tabsInAPagerThatDoesNotSwipeAndSearchOpensMsSearch() {
        TestSupport.startBackend();
        // Subscription status 1 is written before the screen is built, so it opens as it would for
        // a subscriber.
        RuntimeEnvironment.getApplication().getSharedPreferences("BillingManagerSharedPrefs", 0).edit()
                .putInt("SubscriptionStatus", 1).commit();
        AppUtils.msSearchFilter = "Science"; // as a subject's search leaves it
        MS_VideosActivity activity = Robolectric.buildActivity(MS_VideosActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MS_VideosActivity.class)).setup().get();

        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        ViewPager pager = activity.findViewById(R.id.view_pager);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Home", tabs.getTabAt(0).getText().toString());
        assertEquals("Favourites", tabs.getTabAt(1).getText().toString());

        swipeLeft(pager);
        // After a full right-to-left drag the page must still be 0, while selecting tab 1 must
        // turn it.
        assertEquals("a swipe does not turn the page", 0, pager.getCurrentItem());
        tabs.getTabAt(1).select();
        assertEquals(1, pager.getCurrentItem());

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("Premium Membership", toolbar.getTitle().toString());
        toolbar.getMenu().performIdentifierAction(R.id.search, 0);
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(MS_SearchActivity.class.getName(), search.getComponent().getClassName());
        // msSearchFilter was set to Science above, and opening search from this screen must reset
        // it to empty.
        assertEquals("search from here is not limited to a subject", "", AppUtils.msSearchFilter);
    }

    /** A finger drawn from the right edge to the left one over the pager, as the user swipes. */
    private static void swipeLeft(ViewPager pager) {
        // All events share this down time. The gesture is one down, ten moves and one up, from 95%
        // to 5% of the width.
        long down = SystemClock.uptimeMillis();
        float y = pager.getHeight() / 2f;
        float width = pager.getWidth();
        pager.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, width * 0.95f, y, 0));
        for (int step = 1; step <= 10; step++) {
            // The x position falls by 9% of the width per step: step 1 is at 86% and step 10 at
            // 5%, with moves 30 ms apart.
            float x = width * (0.95f - 0.09f * step);
            pager.dispatchTouchEvent(MotionEvent.obtain(down, down + 30 * step, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        // The up comes at 330 ms, after the tenth move at 300 ms.
        pager.dispatchTouchEvent(MotionEvent.obtain(down, down + 330, MotionEvent.ACTION_UP, width * 0.05f, y, 0));
        // 600 ms of main-looper time lets any settling scroll finish before the page is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }
}
