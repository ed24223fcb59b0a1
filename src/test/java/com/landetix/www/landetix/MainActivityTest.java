/*
 * Drives MainActivity, opened as the launcher does, against the backend. It covers the version
 * check posted on opening and its three outcomes (content, no server, no internet), and the update
 * dialog for a newer or compulsory version along with the version row stored locally. It also
 * covers the two cards that open the free section or the demo or subscribed videos, the toolbar
 * menu's intents, and the post made after a purchase. open waits for one of the three outcome
 * views, so every assertion runs after the check has answered. Tests that override backend
 * settings restart it in finally, so the next test sees the defaults.
 */
package com.landetix.www.landetix;

import static com.landetix.www.landetix.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.landetix.www.landetix.constants.AppUtils;
import com.landetix.www.landetix.storage.VideoDatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startBackend() {
        TestSupport.startBackend();
    }

    /** Opens MainActivity as the launcher does and waits for the version check's outcome. */
    private static MainActivity open(Intent launch) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        TestSupport.waitUntil("the version check", () -> shown(activity, R.id.ll_content)
                || shown(activity, R.id.lyt_no_item_server_icon) || shown(activity, R.id.lyt_no_item_internet_icon));
        return activity;
    }

    private static MainActivity open() {
        return open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The activities started so far, in the order they were started. */
    private static List<Intent> startedActivities(Activity activity) {
        List<Intent> started = new ArrayList<>();
        // getNextStartedActivity consumes the most recent start first, so inserting each at index
        // 0 rebuilds the start order.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            started.add(0, i);
        }
        return started;
    }

    private static AlertDialog updateDialog() {
        // Every dialog shown in the test is kept, so isShowing skips those already dismissed.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    /** Drops the overridden settings: the stand-in starts afresh from its data file. */
    private static void restartBackend() {
        BackendServer.stop();
        TestSupport.startBackend();
    }

    private String storedVersionRow() {
        // The row's four comma-separated fields follow latestappversion, versioncompulsory and
        // actualappversion, then a last field that turns from 0 to 1 when the update is skipped,
        // e.g. 2,0,2.0,1.
        return new VideoDatabaseHelper(context).checkAppVersion(0, 0, "", 0, 1);
    }

    @Test
    public void openingPostsTheDeviceFieldsAndShowsTheContent() {
        MainActivity activity = open();

        assertTrue(shown(activity, R.id.ll_content));
        assertFalse(shown(activity, R.id.lyt_no_item_server_icon));
        assertTrue(activity.findViewById(R.id.toolbar) instanceof Toolbar);
        assertEquals("Version 1.0", text(activity, R.id.version_no));
        assertEquals("WATCH DEMOS", text(activity, R.id.app_subscribed));
        // The form the app posted to version_details.php is looked up by this device's id.
        Map<String, String> posted = BackendServer.received("version_details.php", AppUtils.getOrCreateDeviceId(context));
        assertEquals("1.0", posted.get("CurrentAppVersion"));
        assertEquals("1", posted.get("CurrentAppVersionCode"));
        assertEquals("1,0,1.0,0", storedVersionRow());
        // The server's version equals the app's, so no update dialog is shown.
        assertNull(updateDialog());
    }

    @Test
    public void aFailedCheckShowsTheNoServerOrNoInternetViewAndATapRetries() {
        BackendServer.stop();
        MainActivity noServer = open();
        assertTrue(shown(noServer, R.id.lyt_no_item_server_icon));
        assertFalse(shown(noServer, R.id.ll_content));

        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the next check shows the no-internet view rather than the
        // no-server one.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainActivity noInternet = open();
        assertTrue(shown(noInternet, R.id.lyt_no_item_internet_icon));
        assertFalse(shown(noInternet, R.id.lyt_no_item_server_icon));
        // The no-connection tap finishes the activity and starts its own launch intent again.
        noInternet.findViewById(R.id.lyt_no_connection).performClick();
        idle(2000);
        assertTrue(noInternet.isFinishing());
        assertEquals(noInternet.getIntent(), shadowOf(noInternet).getNextStartedActivity());

        TestSupport.startBackend();
        // With the backend running again, the no-server retry also restarts MainActivity, and
        // opening that intent reaches the content.
        noServer.findViewById(R.id.lyt_no_server).performClick();
        idle(2000);
        assertTrue(noServer.isFinishing());
        MainActivity retried = open(shadowOf(noServer).getNextStartedActivity());
        assertTrue(shown(retried, R.id.ll_content));
    }

    @Test
    public void aNewerVersionShowsTheUpdateDialogUntilItIsSkipped() {
        try {
            BackendServer.setSetting("latestappversion", "2");
            BackendServer.setSetting("actualappversion", "2.0");
            open();
            AlertDialog dialog = updateDialog();
            // The newer version is stored before the dialog is answered, with the skip field still
            // 0.
            assertEquals("2,0,2.0,0", storedVersionRow());
            assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
            // The negative button skips this version, which sets the stored row's last field to 1.
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            TestSupport.waitUntil("the dialog to close", () -> !dialog.isShowing());
            assertEquals("2,0,2.0,1", storedVersionRow());

            // A second open with the same server settings shows no dialog, because the skip is
            // stored.
            open();
            assertNull(updateDialog());
        } finally {
            restartBackend();
        }
    }

    @Test
    public void aCompulsoryUpdateOffersNoSkip() {
        try {
            BackendServer.setSetting("latestappversion", "2");
            BackendServer.setSetting("versioncompulsory", "1");
            MainActivity activity = open();
            AlertDialog dialog = updateDialog();
            // With versioncompulsory 1 the skip button is hidden, leaving only the update action.
            assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The positive button starts the store page for this package.
            assertEquals("market://details?id=com.landetix.www.landetix",
                    shadowOf(activity).getNextStartedActivity().getDataString());
        } finally {
            restartBackend();
        }
    }

    @Test
    public void theCardsOpenTheFreeSectionAndTheDemoOrSubscriptionScreen() {
        MainActivity activity = open();
        ((ViewGroup) activity.findViewById(R.id.mrlAumsum)).getChildAt(0).performClick();
        idle(600);
        assertEquals(AS_VideosActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        View subscriptionCard = ((ViewGroup) activity.findViewById(R.id.mrlAumbraino)).getChildAt(0);
        subscriptionCard.performClick();
        idle(600);
        Intent demo = shadowOf(activity).getNextStartedActivity();
        assertEquals(MS_DemoVideosActivity.class.getName(), demo.getComponent().getClassName());
        // Without a subscription the card opens the demo screen with the high-quality demo video's
        // link.
        assertEquals(AppUtils.serverAddress + "media/demo-high.mp4", demo.getStringExtra("DemoVideoLink"));

        // SubscriptionStatus 1 in the billing preferences makes the same card open
        // MS_VideosActivity instead.
        context.getSharedPreferences("BillingManagerSharedPrefs", 0).edit().putInt("SubscriptionStatus", 1).commit();
        subscriptionCard.performClick();
        idle(600);
        assertEquals(MS_VideosActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theMenuOpensSettingsRateShareAndPrivacy() {
        MainActivity activity = open();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // All four items fire before any intent is read, and startedActivities returns them in
        // this order.
        for (int id : new int[]{R.id.action_settings, R.id.nav_rate, R.id.nav_share, R.id.nav_privacy}) {
            toolbar.getMenu().performIdentifierAction(id, 0);
        }
        List<Intent> started = startedActivities(activity);
        assertEquals(SettingsActivity.class.getName(), started.get(0).getComponent().getClassName());
        assertEquals("market://details?id=com.landetix.www.landetix", started.get(1).getDataString());
        // The share text is the store page URL with the package appended, wrapped in an
        // ACTION_CHOOSER intent.
        Intent share = started.get(2).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, started.get(2).getAction());
        assertEquals(AppUtils.storePageUrl + "com.landetix.www.landetix", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(AppUtils.privacyPolicyUrl, started.get(3).getDataString());
        // The privacy page opens through a custom tab, seen as the session extra on its intent.
        assertTrue(started.get(3).hasExtra("android.support.customtabs.extra.SESSION"));
    }

    @Test
    public void afterAPurchaseTheStringIsPostedAndTheSubscribedVideosOpen() {
        // The preferences hold an active subscription, the redirect flag and the purchase string,
        // as after a purchase.
        context.getSharedPreferences("BillingManagerSharedPrefs", 0).edit().putInt("SubscriptionStatus", 1)
                .putBoolean("RedirectionAfterPurchase", true).putString("PurchaseString", "order-h8-1").commit();
        MainActivity activity = open();
        String uniqueId = AppUtils.getOrCreateDeviceId(context);

        // The purchase string is posted as SubscriptionDetails to subscription_update.php for this
        // device.
        assertEquals("order-h8-1", TestSupport.awaitRequest("subscription_update.php", uniqueId).get("SubscriptionDetails"));
        // The flag is cleared, so the redirect after a purchase happens once.
        assertFalse(context.getSharedPreferences("BillingManagerSharedPrefs", 0).getBoolean("RedirectionAfterPurchase", true));
        List<Intent> started = startedActivities(activity);
        // The last activity started is the subscribed videos screen, and the label reads
        // SUBSCRIPTION ACTIVE.
        assertEquals(MS_VideosActivity.class.getName(), started.get(started.size() - 1).getComponent().getClassName());
        assertEquals("SUBSCRIPTION ACTIVE", text(activity, R.id.app_subscribed));
    }
}
