/*
 * Drives the Firebase messaging service under Robolectric against the local backend server, which
 * is started before each test. The tests check the notification the service builds from a data
 * message, the activity stack its tap restores, and the request the opened details screen sends.
 * deliver builds the data map and returns the first posted notification. tap fires the
 * notification's content intent, builds the top started screen and waits until the backend has
 * logged that screen's request. classNames lists the screens packed into the notification's
 * pending intent, and the last test follows a new token into MainActivity's version request.
 */
package com.landetix.www.landetix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.landetix.www.landetix.constants.AppUtils;
import com.landetix.www.landetix.fcm.MyFirebaseMessagingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class MessagingServiceTest {

    /**
     * The Robolectric application supplies the notification manager and the started-activity
     * queue, and is the context for the device id under which the backend logs requests.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startBackend() {
        // Every test needs the backend running, because the notification image and the details
        // screens are fetched from it.
        TestSupport.startBackend();
    }

    /** Hands a data message to the service as Firebase does and waits for its notification. */
    private Notification deliver(String type, String videoId, String links, String image) {
        Map<String, String> data = new HashMap<>();
        data.put("fcmTitle", "New video");
        data.put("fcmMessage", "Watch it now");
        // The image URL points at the backend; the third test passes a name with no file behind
        // it, to show the notification is still posted without a picture.
        data.put("fcmImageURL", AppUtils.serverAddress + "images/" + image);
        data.put("fcmVideoID", videoId);
        data.put("fcmVideoLinks", links);
        data.put("fcmNotificationType", type);
        // setupService creates the service first, so onMessageReceived runs on a created service,
        // as it would on a device.
        Robolectric.setupService(MyFirebaseMessagingService.class)
                .onMessageReceived(new RemoteMessage.Builder("h8@fcm.googleapis.com").setData(data).build());
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // The test polls because it cannot assume the notification is already posted when
        // onMessageReceived returns.
        TestSupport.waitUntil("the notification", () -> notifications.size() > 0);
        // Robolectric gives each test a fresh application, so the first notification is the one
        // just delivered.
        return notifications.getAllNotifications().get(0);
    }

    /** Taps the notification, opens the top screen it started and waits for its details (AS asks after 2 s). */
    private <T extends Activity> T tap(Notification notification, Class<T> screen, String file) throws Exception {
        notification.contentIntent.send();
        Intent top = shadowOf(app).getNextStartedActivity();
        // The first queued started activity must be the screen the caller expects, or the test
        // fails here before building it.
        assertEquals(screen.getName(), top.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, top).setup().get();
        // Advancing the main looper by 2 seconds lets the AS screen's delayed request fire; the MS
        // screen just gets extra idle time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        String uniqueId = AppUtils.getOrCreateDeviceId(app);
        // Both conditions must hold: the backend has logged this device's request for the file,
        // and the recommendations layout became visible, meaning the reply was handled.
        TestSupport.waitUntil("the details", () -> BackendServer.received(file, uniqueId) != null
                && activity.findViewById(R.id.ll_recommendations).getVisibility() == View.VISIBLE);
        return activity;
    }

    private static String[] classNames(Notification notification) {
        // The saved intents run from the bottom of the back stack to the screen shown, so the
        // returned names read in that order.
        Intent[] stack = shadowOf(notification.contentIntent).getSavedIntents();
        String[] names = new String[stack.length];
        for (int i = 0; i < stack.length; i++) {
            names[i] = stack[i].getComponent().getShortClassName();
        }
        return names;
    }

    @Test
    public void aSubscriptionMessageBecomesANotificationThatOpensTheMsDetails() throws Exception {
        // Type "1" selects the subscription path. The links field holds eight links joined by "#":
        // high, medium, lowmedium, low, p-high, p-medium, p-lowmedium and p-low.
        Notification notification = deliver("1", "101", "high#medium#lowmedium#low#p-high#p-medium#p-lowmedium#p-low", "notification.png");

        assertEquals("New video", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Watch it now", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Bitmap picture = notification.extras.getParcelable(Notification.EXTRA_PICTURE);
        assertEquals(64, picture.getWidth());
        // Tapping restores MainActivity underneath the MS details screen.
        assertArrayEquals(new String[]{".MainActivity", ".MS_VideoDetailsActivity"}, classNames(notification));

        MS_VideoDetailsActivity details = tap(notification, MS_VideoDetailsActivity.class, "subject_video_play.php");
        Map<String, String> asked = BackendServer.received("subject_video_play.php", AppUtils.getOrCreateDeviceId(app));
        assertEquals("101", asked.get("VideoID"));
        // "5" is the VideoClickedFrom value the details request carries when it is opened from a
        // notification.
        assertEquals("5", asked.get("VideoClickedFrom"));
        assertEquals("Fractions Made Easy", ((TextView) details.findViewById(R.id.tv_title)).getText().toString());
        // The links were split on "#" into the global URLs: the first field, "high", became the
        // high-quality link, and the eighth, "p-low", the low-quality preview link.
        assertEquals("high", AppUtils.msHighQualityUrl);
        assertEquals("p-low", AppUtils.msPreviewLowQualityUrl);
    }

    @Test
    public void anyOtherTypeOpensTheAsDetailsOverTheFreeSection() throws Exception {
        // Type "2" takes the other path, where the links field carries the AS video id, which the
        // request then sends as VideoID.
        Notification notification = deliver("2", "1", "ASphy000001", "notification.png");
        assertArrayEquals(new String[]{".MainActivity", ".AS_VideosActivity", ".AS_VideoDetailsActivity"},
                classNames(notification));

        tap(notification, AS_VideoDetailsActivity.class, "video_playback_new.php");
        Map<String, String> asked = BackendServer.received("video_playback_new.php", AppUtils.getOrCreateDeviceId(app));
        assertEquals("ASphy000001", asked.get("VideoID"));
        // "Type" is 5 for a notification-opened AS request, matching VideoClickedFrom on the MS
        // side.
        assertEquals("5", asked.get("Type"));
    }

    @Test
    public void aMessageWithoutAVideoOrWhoseImageFailsIsStillShown() {
        // Video id "0" with empty links and an image the backend lacks still yields the title, but
        // no picture, and a stack ending at the AS videos list rather than a details screen.
        Notification notification = deliver("2", "0", "", "missing.png");
        assertEquals("New video", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertNull(notification.extras.getParcelable(Notification.EXTRA_PICTURE));
        assertArrayEquals(new String[]{".MainActivity", ".AS_VideosActivity"}, classNames(notification));
    }

    @Test
    public void aNewTokenIsStoredAndSentByTheNextRequest() {
        // The token arrives before MainActivity exists, yet it must appear as FirebaseTokenValue
        // in that screen's version request.
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("token-h8");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String uniqueId = AppUtils.getOrCreateDeviceId(app);
        assertEquals("token-h8", TestSupport.awaitRequest("version_details.php", uniqueId).get("FirebaseTokenValue"));
        activity.finish();
    }
}
