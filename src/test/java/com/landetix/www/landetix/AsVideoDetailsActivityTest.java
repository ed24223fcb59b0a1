/*
 * Drives AS_VideoDetailsActivity under Robolectric against the backend started by TestSupport.
 * Each test opens the screen through its static openVideoDetails launcher from a bare caller
 * activity. It then checks the recommendations, the favourite star's tint and toasts, the share
 * and watch intents, and how back handles the player's fullscreen. The helpers idle the shared
 * main looper for fixed spans so that posted work finishes before a started intent or toast is
 * read. Favourites are kept on the server for this device, so later opens in the same test see the
 * state that earlier taps left.
 */
package com.landetix.www.landetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.landetix.www.landetix.constants.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Job 6 of issue 9: the AS details screen with its favourite, share, watch, player and back. */
@RunWith(RobolectricTestRunner.class)
public class AsVideoDetailsActivityTest {

    @Test
    public void detailsShowServerStateSharesWatchesAndLeavesFullscreenOnBack() {
        AS_VideoDetailsActivity activity = open("ASbio000001", "The Cell");
        RecyclerView recommendations = activity.findViewById(R.id.rv_video);
        // Six recommendations, the video's own category first, the video itself left out.
        assertEquals(6, recommendations.getAdapter().getItemCount());
        // Photosynthesis is a biology video like The Cell, so it is listed, while the opened
        // video's own title is absent.
        assertTrue(TestSupport.visibleTexts(recommendations).contains("Photosynthesis"));
        assertFalse(TestSupport.visibleTexts(recommendations).contains("The Cell"));
        assertTint(activity, R.color.grey_60); // a new device has no favourites
        // The embedded player got the video id.
        assertTrue(TestSupport.visibleTexts(activity.findViewById(R.id.fr_yyoutube)).contains("ASbio000001"));

        activity.findViewById(R.id.share_btn).performClick();
        // The share intent is read only after idling 500 ms of looper time, so a start posted by
        // the click has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The started intent wraps the ACTION_SEND intent in EXTRA_INTENT, the way a chooser
        // intent does.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("http://www.youtube.com/watch?v=ASbio000001", share.getStringExtra(Intent.EXTRA_TEXT));

        // Watch: without the YouTube app the web page opens, with it the app.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With checkActivities(true), a start fails unless an installed activity resolves it, so
        // each install decides which URI the watch button can start.
        install("org.example.browser", "http");
        assertEquals(Uri.parse("http://www.youtube.com/watch?v=ASbio000001"), watch(activity));
        // Once an app also answers vnd.youtube, the same tap starts that scheme instead of the web
        // link.
        install("com.google.android.youtube", "vnd.youtube");
        assertEquals(Uri.parse("vnd.youtube:ASbio000001"), watch(activity));

        AppUtils.youTubePlayer.setFullscreen(true); // the player's own fullscreen button
        assertTrue(activity.isFullscreen);
        // The first back only leaves fullscreen and keeps the activity; only the second back
        // finishes it.
        activity.onBackPressed();
        assertFalse(activity.isFullscreen);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void favouriteAddsRemovesAndAnswersLimitAndErrors() {
        AS_VideoDetailsActivity activity = open("ASphy000001", "Newton's Laws of Motion");
        ImageView star = activity.findViewById(R.id.favorite_btn);
        // The first tap starts the add request; its toast is read later by favourite(null), which
        // taps nothing itself.
        star.performClick();
        star.performClick(); // a second tap while the first is under way is refused
        assertEquals(activity.getString(R.string.favorite_error), ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.favorite_added), favourite(null));
        assertTint(activity, R.color.pink_400);
        // Tapping again removes the favourite and the star returns to grey.
        assertEquals(activity.getString(R.string.favorite_removed), favourite(star));
        assertTint(activity, R.color.grey_60);

        // Five favourites fill the limit; the state of each comes back from the server on reopening.
        String[] ids = {"ASphy000001", "ASphy000002", "ASphy000003", "ASphy000004", "ASphy000005"};
        // Each id is opened under its own id as the title and added; these five adds reach the
        // server's limit.
        for (String id : ids) {
            activity = open(id, id);
            assertEquals(activity.getString(R.string.favorite_added), favourite(star(activity)));
        }
        activity = open("ASphy000003", "Magnets & Magnetic Fields");
        assertTint(activity, R.color.pink_400);
        activity = open("ASbio000002", "Photosynthesis");
        // A sixth add is refused with the limit message, formatted with "5", and the star stays
        // grey.
        assertEquals(activity.getString(R.string.favorite_limit_reached, "5"), favourite(star(activity)));
        assertTint(activity, R.color.grey_60);

        // The server refuses an unknown video.
        activity = open("ASnone00000", "No Such Video");
        assertEquals(activity.getString(R.string.favorite_error), favourite(star(activity)));
        // For this unknown video the no-server view is visible as well as the error toast.
        assertTrue(activity.findViewById(R.id.lyt_no_item_server_icon).isShown());
    }

    /** Opens the details as the app's screens do, and waits for the recommendations request. */
    private static AS_VideoDetailsActivity open(String videoId, String title) {
        TestSupport.startBackend();
        // The bare caller's shadow captures the intent openVideoDetails starts, and the details
        // activity is built from that intent.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        AS_VideoDetailsActivity.openVideoDetails(caller, videoId, title);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        AS_VideoDetailsActivity activity = Robolectric.buildActivity(AS_VideoDetailsActivity.class,
                shadowOf(caller).getNextStartedActivity()).setup().get();
        // After 2000 ms of looper time, the wait ends on either the recommendations or the
        // no-server view, so callers get a settled screen whether the request succeeded or failed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        TestSupport.waitUntil("the recommendations", () -> activity.findViewById(R.id.ll_recommendations).isShown()
                || activity.findViewById(R.id.lyt_no_item_server_icon).isShown());
        return activity;
    }

    private static ImageView star(Activity activity) {
        return activity.findViewById(R.id.favorite_btn);
    }

    /** Taps the star (unless a tap is already under way) and returns the text of the toast that answers. */
    private static String favourite(ImageView star) {
        // The previous toast is kept so the wait ends only on a new one; with a null star nothing
        // is tapped and the answer to an earlier tap is awaited.
        final Toast before = ShadowToast.getLatestToast();
        if (star != null) {
            star.performClick();
        }
        // The toast must carry a custom view, because the text is read from its R.id.message
        // TextView.
        TestSupport.waitUntil("the favourite toast", () -> ShadowToast.getLatestToast() != before
                && ShadowToast.getLatestToast().getView() != null);
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message)).getText().toString();
    }

    /** An installed app whose activity views the given scheme. */
    private static void install(String packageName, String scheme) {
        // The component name is built from the package, e.g. org.example.browser gives
        // org.example.browser.View.
        ComponentName viewer = new ComponentName(packageName, packageName + ".View");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(viewer);
        // The filter matches VIEW intents in the default category whose URI has this scheme.
        pm.addIntentFilterForActivity(viewer, filter);
    }

    private static Uri watch(Activity activity) {
        // Taps the button with id write_tl_comment_btn, idles 500 ms and returns the data URI of
        // the intent that was started.
        activity.findViewById(R.id.write_tl_comment_btn).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return shadowOf(activity).getNextStartedActivity().getData();
    }

    private static void assertTint(Activity activity, int color) {
        // Whole filters are compared, so the star must be tinted with exactly this colour in
        // SRC_IN mode.
        assertEquals(new PorterDuffColorFilter(ContextCompat.getColor(activity, color), PorterDuff.Mode.SRC_IN),
                star(activity).getColorFilter());
    }
}
