/*
 * Walks the demo screen against the local backend, starting from the main screen's subscription
 * card. The card starts MS_DemoVideosActivity with a demo link. That screen lists three subjects
 * with their videos, plays the link and keeps its position across pause and resume, and reports
 * subscribe taps. Once a subscription is stored, it forwards to MS_VideosActivity over
 * MainActivity. open builds the screen and waits for its content, and player reaches the ExoPlayer
 * behind the screen's PlayerView.
 */
package com.landetix.www.landetix;

import static com.landetix.www.landetix.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.landetix.www.landetix.constants.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;



/** Job 7 of issue 10: the demo screen, opened from the main screen, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MsDemoVideosActivityTest {

    @Test
    public void demoLoadsPlaysReportsSubscribeAndMovesOnWhenSubscribed() {
        TestSupport.startBackend();
        // The main screen's subscription card, as a user without a subscription taps it
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View content = main.findViewById(R.id.ll_content);
        // The card is only usable after the version check has shown the content layout, so the
        // click has to wait for it.
        TestSupport.waitUntil("the version check", () -> content.getVisibility() == View.VISIBLE);
        main.findViewById(R.id.cvAumbraino).performClick();
        idle(500);
        Intent demoIntent = shadowOf(main).getNextStartedActivity();
        String demoLink = AppUtils.serverAddress + "media/demo-high.mp4";
        assertEquals(MS_DemoVideosActivity.class.getName(), demoIntent.getComponent().getClassName());
        // The intent carries the demo link under "DemoVideoLink"; the screen is then built from
        // this same intent twice.
        assertEquals(demoLink, demoIntent.getStringExtra("DemoVideoLink"));

        ActivityController<MS_DemoVideosActivity> controller = open(demoIntent);
        MS_DemoVideosActivity demo = controller.get();
        RecyclerView subjects = demo.findViewById(R.id.rv_video);
        // There are three subject rows, and each row's inner list holds that subject's videos: 4
        // for Mathematics and 3 each for Science and English.
        assertEquals(3, subjects.getAdapter().getItemCount());
        String[] names = {"Mathematics", "Science", "English"};
        int[] counts = {4, 3, 3};
        for (int i = 0; i < names.length; i++) {
            // findViewHolderForAdapterPosition gives null for a row that is not laid out, so all
            // three rows must be on screen.
            View row = subjects.findViewHolderForAdapterPosition(i).itemView;
            assertEquals(names[i], ((TextView) row.findViewById(R.id.itemTitle)).getText().toString());
            assertEquals(counts[i], ((RecyclerView) row.findViewById(R.id.recycler_view_list)).getAdapter().getItemCount());
        }

        // The demo link plays, and its position is kept across pause and resume
        assertEquals(demoLink, player(demo).getCurrentMediaItem().playbackProperties.uri.toString());
        // After seeking to 5000 ms and then pausing and resuming, the same item at 5000 ms shows
        // the position was kept.
        player(demo).seekTo(5000);
        controller.pause().resume();
        assertEquals(demoLink, player(demo).getCurrentMediaItem().playbackProperties.uri.toString());
        assertEquals(5000, player(demo).getCurrentPosition());

        // Subscribe reports SubscribeClickFrom 1 and answers unpaid
        String uniqueId = AppUtils.getOrCreateDeviceId(demo);
        demo.findViewById(R.id.tv_subscribe).performClick();
        idle(500);
        // awaitRequest waits for the backend to log a subscribe_click.php request for this device;
        // this screen sends SubscribeClickFrom 1.
        assertEquals("1", TestSupport.awaitRequest("subscribe_click.php", uniqueId).get("SubscribeClickFrom"));
        assertEquals("Purchase not completed", ShadowToast.getTextOfLatestToast());
        // After the unpaid answer, playback stays paused and the stored subscription status is
        // still 0.
        assertFalse(player(demo).getPlayWhenReady());
        assertEquals(0, AppUtils.isUserSubscribed(demo));
        // The first screen is taken through to destroy before the second is opened from the same
        // intent.
        controller.pause().stop().destroy();

        // With a subscription (set here) the screen moves on to the videos, over the main screen
        demo.getSharedPreferences("BillingManagerSharedPrefs", 0).edit().putInt("SubscriptionStatus", 1).commit();
        // The second screen is still built and waited on like the first; what matters here is the
        // activities it starts.
        open(demoIntent);
        // The latest started first: the videos, then the main screen under them
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MS_VideosActivity.class.getName(), next.getComponent().getClassName());
        next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    private static ActivityController<MS_DemoVideosActivity> open(Intent intent) {
        // setup runs create, start and resume; the wait then lasts until the content layout is
        // visible, meaning the subjects were loaded.
        ActivityController<MS_DemoVideosActivity> controller = Robolectric.buildActivity(MS_DemoVideosActivity.class, intent).setup();
        View content = controller.get().findViewById(R.id.ll_content);
        TestSupport.waitUntil("the subjects", () -> content.getVisibility() == View.VISIBLE);
        return controller;
    }

    private static SimpleExoPlayer player(MS_DemoVideosActivity demo) {
        // getPlayer returns the Player interface, and the cast expects the screen to have given
        // its view a SimpleExoPlayer.
        return (SimpleExoPlayer) ((PlayerView) demo.findViewById(R.id.video)).getPlayer();
    }
}
