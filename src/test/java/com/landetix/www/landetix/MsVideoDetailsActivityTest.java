/*
 * Drives MS_VideoDetailsActivity under Robolectric against the local BackendServer. open() starts
 * the screen through startVideoDetails, as a list row would, passing ten links that link() builds
 * from the video id, and it waits until the favourite button is visible, which shows the details
 * have loaded. The tests act through clicks, then read the result from the ExoPlayer's current
 * media item, from toasts and from views. The subscription status lives in the
 * BillingManagerSharedPrefs preference that setSubscribed writes, so whether it is set before or
 * after open() decides which links play.
 */
package com.landetix.www.landetix;

import static com.landetix.www.landetix.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.landetix.www.landetix.constants.AppUtils;
import com.landetix.www.landetix.net.JsonHttpClient;
import com.landetix.www.landetix.storage.VideoDatabaseHelper;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** Job 6 of issue 10: the MS details screen, opened as the lists open it, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MsVideoDetailsActivityTest {

    /**
     * Dialog labels in list order, so index 0 is high and index 3 is low. chooseQuality(activity,
     * which) should then make link(prefix + QUALITIES[which]) play, because the names match the
     * suffixes that open() puts on the links.
     */
    private static final String[] QUALITIES = {"high", "medium", "lowmedium", "low"};

    @Before
    public void startBackend() {
        // Started before each test because each screen loads its details from BackendServer, on
        // the port in AppUtils.serverAddress.
        TestSupport.startBackend();
    }

    /**
     * One long scenario whose steps must keep this order: later steps rely on the Medium quality,
     * the player position, the subscription and the favourites left by earlier ones.
     */
    @Test
    public void detailsPlayFavouriteShareSubscribeAndResume() {
        // Video 102 (Mathematics, not free) for a user without a subscription
        ActivityController<MS_VideoDetailsActivity> controller = open("102", "Decimals and Place Value");
        MS_VideoDetailsActivity activity = controller.get();
        assertEquals("Decimals and Place Value", text(activity, R.id.tv_title));
        // The date label keeps a trailing space and colon after the date, as the screen shows it.
        assertEquals("18 Feb 2019 :", text(activity, R.id.tv_date));
        // The demo label shows because video 102 is not free and this user has no subscription.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_title_demo).getVisibility());
        RecyclerView recommendations = activity.findViewById(R.id.rv_video);
        // Six recommendations come back for this video. The row at position 1 is tapped at the end
        // to open another video.
        assertEquals(6, recommendations.getAdapter().getItemCount());
        // The stored quality (640, Low) picked the demo link at the start
        assertEquals(link("102-preview-low"), playing(activity));

        // Index 1 of the quality dialog is Medium. Choosing it relabels the field and stores the
        // width for later screens.
        chooseQuality(activity, 1);
        assertEquals("Video Quality - Medium", text(activity, R.id.et_quality));
        // Called with an empty value and 1, handleVideoQuality returns the stored width, now 1280
        // for Medium.
        assertEquals("1280", new VideoDatabaseHelper(activity).handleVideoQuality("", 1));
        assertEquals(link("102-preview-medium"), playing(activity));

        // Fullscreen in, away and back (one fullscreen dialog left showing), and out
        PlayerView playerView = activity.findViewById(R.id.video);
        // Kept so the test can check that leaving fullscreen puts the PlayerView back in this same
        // frame.
        View mediaFrame = activity.findViewById(R.id.main_media_frame);
        playerView.findViewById(R.id.exo_fullscreen_button).performClick();
        // Fullscreen takes the player view out of the media frame and turns the screen to
        // landscape.
        assertNotSame(mediaFrame, playerView.getParent());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        Dialog fullscreen = ShadowDialog.getLatestDialog();
        // A pause and resume while in fullscreen must close the old dialog and show a new one, so
        // exactly one fullscreen dialog is left showing.
        controller.pause().resume();
        assertFalse(fullscreen.isShowing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // A second click on the same button leaves fullscreen, restoring the frame and portrait
        // orientation.
        playerView.findViewById(R.id.exo_fullscreen_button).performClick();
        assertSame(mediaFrame, playerView.getParent());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

        // Playing position kept across pause and resume
        player(activity).seekTo(7000);
        // The seek to 7000 ms before the pause checks that resume restores both the Medium link
        // and the position, rather than restarting at 0.
        controller.pause().resume();
        assertEquals(link("102-preview-medium"), playing(activity));
        assertEquals(7000, player(activity).getCurrentPosition());

        // Share: the title and the link
        activity.findViewById(R.id.share_btn_click).performClick();
        // Runs the main-looper tasks the click posted, before the started intent is read.
        idle(500);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The share goes out as a chooser that wraps the share intent in EXTRA_INTENT, so the text
        // is read from the inner intent.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Decimals and Place Value http://www.youtube.com/watch?v=MSmat000102",
                share.getStringExtra(Intent.EXTRA_TEXT));

        // Subscribe answers unpaid and the check stays in force
        assertEquals("Subscribe", text(activity, R.id.tv_subscribe));
        activity.findViewById(R.id.tv_subscribe).performClick();
        idle(500);
        // With no purchase, Subscribe ends with the purchase-not-completed toast and the player
        // left paused, and AppUtils.isUserSubscribed stays 0.
        assertEquals("Purchase not completed", ShadowToast.getTextOfLatestToast());
        assertFalse(player(activity).getPlayWhenReady());
        assertEquals(0, AppUtils.isUserSubscribed(activity));

        // Favourites: only with a subscription, then add, remove, and the limit of 5
        activity.findViewById(R.id.favorite_btn).performClick();
        // Before a subscription exists, the favourite button only shows the subscribe-first
        // message. favouriteToast reads it from the toast's custom view.
        assertEquals(activity.getString(R.string.favorite_subscribe), favouriteToast());
        // Written straight into the billing preferences, so the next click is handled as a
        // subscriber's without any purchase.
        setSubscribed(activity);
        activity.findViewById(R.id.favorite_btn).performClick();
        // Adding and removing wait on a server reply, so the toast is waited for rather than read
        // at once.
        waitForFavouriteToast(activity.getString(R.string.favorite_added));
        activity.findViewById(R.id.favorite_btn).performClick();
        waitForFavouriteToast(activity.getString(R.string.favorite_removed));
        String uniqueId = AppUtils.getOrCreateDeviceId(activity);
        // After the remove, this device has no favourites. These five posts make 103 to 107
        // favourites, so the next add of 102 would be a sixth and must hit the limit of 5.
        for (String other : new String[]{"103", "104", "105", "106", "107"}) {
            List<NameValuePair> form = Arrays.<NameValuePair>asList(new BasicNameValuePair("UniqueID", uniqueId),
                    new BasicNameValuePair("VideoID", other), new BasicNameValuePair("Favourite", "1"));
            new JsonHttpClient().request(AppUtils.subjectVideoFavouriteUrl, "POST", form);
        }
        activity.findViewById(R.id.favorite_btn).performClick();
        waitForFavouriteToast("You can keep at most 5 favourites.");

        // A recommendation (103, now a favourite) opens its own details in place of this screen
        recommendations.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.lyt_parent).performClick();
        // Tapping the row starts a new details screen and finishes this one, so the new screen is
        // built from the intent captured by the shadow.
        idle(600);
        assertTrue(activity.isFinishing());
        MS_VideoDetailsActivity next = Robolectric.buildActivity(MS_VideoDetailsActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        TextView nextTitle = next.findViewById(R.id.tv_title);
        // The new screen loads its title from the server, so the test waits until the title is
        // non-empty.
        TestSupport.waitUntil("the recommended details", () -> nextTitle.getText().length() > 0);
        assertEquals("Area and Perimeter", nextTitle.getText().toString());
        // 103 plays its full medium link, with no preview prefix. The subscription set earlier is
        // still in force, and Medium is still the stored quality.
        assertEquals(link("103-medium"), playing(next));
        // 103 is among the favourites posted above, so the new screen tints its favourite icon
        // pink_400 with SRC_IN.
        assertEquals(new PorterDuffColorFilter(next.getColor(R.color.pink_400), PorterDuff.Mode.SRC_IN),
                ((ImageView) next.findViewById(R.id.favorite_btn)).getColorFilter());
    }

    /** The stream (and the demo label) by quality, subscription and demo flag: from the quality dialog and on resume. */
    @Test
    public void streamFollowsQualitySubscriptionAndDemoFlag() {
        // Without a subscription, 102 plays preview links and shows the demo label.
        assertStreams(open("102", "Decimals and Place Value"), "102-preview-", View.VISIBLE);
        // Also without a subscription, 101 plays full links and hides the label.
        assertStreams(open("101", "Fractions Made Easy"), "101-", View.GONE);
        // Set on the application context before the next open(), so the new screen reads a
        // subscriber's status and 102 plays full links.
        setSubscribed(RuntimeEnvironment.getApplication());
        assertStreams(open("102", "Decimals and Place Value"), "102-", View.GONE);
    }

    /**
     * Each quality index must give the same link twice: once from the dialog choice and once after
     * a pause and resume. This covers both places where the screen picks a link. It ends with
     * pause, stop and destroy, closing the screen before the next open().
     */
    private static void assertStreams(ActivityController<MS_VideoDetailsActivity> controller, String prefix, int demoLabel) {
        assertEquals(demoLabel, controller.get().findViewById(R.id.tv_title_demo).getVisibility());
        // Once the details are in, at the stored quality (640, Low)
        assertEquals(link(prefix + "low"), playing(controller.get()));
        for (int which = 0; which < QUALITIES.length; which++) {
            chooseQuality(controller.get(), which);
            assertEquals(link(prefix + QUALITIES[which]), playing(controller.get()));
            controller.pause().resume();
            assertEquals(link(prefix + QUALITIES[which]), playing(controller.get()));
        }
        controller.pause().stop().destroy();
    }

    /** As the MS lists open a tapped row (SubjectAdapter, MS_ShowAllVideosActivity): startVideoDetails with its values. */
    private static ActivityController<MS_VideoDetailsActivity> open(String id, String title) {
        // A plain Activity acts as the caller, so the intent that startVideoDetails builds can be
        // taken from its started activities.
        Activity list = Robolectric.buildActivity(Activity.class).setup().get();
        MS_VideoDetailsActivity.startVideoDetails(list, id, title, link(id + "-high"), link(id + "-medium"),
                link(id + "-lowmedium"), link(id + "-low"), link(id + "-preview-high"), link(id + "-preview-medium"),
                link(id + "-preview-lowmedium"), link(id + "-preview-low"));
        // Runs the posted start so the next started activity is recorded.
        idle(100);
        ActivityController<MS_VideoDetailsActivity> controller =
                Robolectric.buildActivity(MS_VideoDetailsActivity.class, shadowOf(list).getNextStartedActivity()).setup();
        View favourite = controller.get().findViewById(R.id.favorite_btn);
        // waitUntil fails after 20 seconds if the details never arrive.
        TestSupport.waitUntil("the details", () -> favourite.getVisibility() == View.VISIBLE);
        return controller;
    }

    private static void chooseQuality(MS_VideoDetailsActivity activity, int which) {
        activity.findViewById(R.id.et_quality).performClick();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // performItemClick needs a row view, so one is made from the dialog list's adapter; which
        // is passed as both the position and the id.
        list.performItemClick(list.getAdapter().getView(which, null, list), which, which);
    }

    private static String link(String name) {
        // For example, link("102-low") gives the server address followed by media/102-low.mp4.
        return AppUtils.serverAddress + "media/" + name + ".mp4";
    }

    private static SimpleExoPlayer player(MS_VideoDetailsActivity activity) {
        return (SimpleExoPlayer) ((PlayerView) activity.findViewById(R.id.video)).getPlayer();
    }

    private static String playing(MS_VideoDetailsActivity activity) {
        // Reads the URI of the player's current media item, which names what was last set on the
        // player whether it is playing or not.
        return player(activity).getCurrentMediaItem().playbackProperties.uri.toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String favouriteToast() {
        // Toasts here use a custom view, so the text is found through its message TextView.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message)).getText().toString();
    }

    private static void waitForFavouriteToast(String expected) {
        TestSupport.waitUntil(expected, () -> expected.equals(favouriteToast()));
    }

    private static void setSubscribed(Context context) {
        // Mode 0 is MODE_PRIVATE. commit writes synchronously, so the screen sees status 1 on its
        // next read.
        context.getSharedPreferences("BillingManagerSharedPrefs", 0).edit().putInt("SubscriptionStatus", 1).commit();
    }
}
