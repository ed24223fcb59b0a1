/*
 * Turns the data payload of an incoming push message into a system notification that opens the
 * app's video screens. onMessageReceived reads the payload keys and stores the chosen video in
 * static AppUtils fields. It then builds a back stack of main screen, video list and, when the
 * message names a video, the details screen, and makes sure the notification channel exists on
 * Android O and later. Finally it queues the image download through VolleySingleton, and each
 * Volley callback posts the finished notification. A message with an empty data map does nothing,
 * and onNewToken passes each refreshed registration token to TokenStore.
 */
package com.landetix.www.landetix.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.app.NotificationCompat;

import com.android.volley.toolbox.ImageRequest;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.landetix.www.landetix.AS_VideoDetailsActivity;
import com.landetix.www.landetix.AS_VideosActivity;
import com.landetix.www.landetix.MS_VideoDetailsActivity;
import com.landetix.www.landetix.MS_VideosActivity;
import com.landetix.www.landetix.MainActivity;
import com.landetix.www.landetix.R;
import com.landetix.www.landetix.constants.AppUtils;
import com.landetix.www.landetix.constants.TokenStore;
import com.landetix.www.landetix.net.VolleySingleton;
import com.landetix.www.landetix.storage.VideoDatabaseHelper;

import java.util.Random;

/**
 * Builds a notification from the data payload. It is posted once the image request ends: with the
 * picture when it loads, without it when it fails.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private NotificationManager notificationManager;
    private VideoDatabaseHelper databaseHelper;
    /**
     * Looks up the system service once and reuses it for later calls on this instance.
     */
    private NotificationManager getNotificationManager() {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }
    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {
        databaseHelper = new VideoDatabaseHelper(this);
        if (remoteMessage.getData().size() > 0) {
            String notification_title = remoteMessage.getData().get("fcmTitle");
            String notification_message = remoteMessage.getData().get("fcmMessage");
            String notification_image_url = remoteMessage.getData().get("fcmImageURL");
            String notification_video_id = remoteMessage.getData().get("fcmVideoID");
            String notification_video_links = remoteMessage.getData().get("fcmVideoLinks");
            String notification_type = remoteMessage.getData().get("fcmNotificationType");
            // The payload must carry a numeric fcmVideoID, or parseInt throws before any
            // notification is built. The same holds for fcmNotificationType below.
            AppUtils.notificationVideoId = Integer.parseInt(notification_video_id);
            // When the id is zero or negative, detailIntent stays null and the message opens the
            // screens below the details screen.
            Intent detailIntent = null;
            if (AppUtils.notificationVideoId > 0) {
                // Type 1 selects the MS screens and any other number selects the AS screens.
                if (Integer.parseInt(notification_type) == 1) {
                    AppUtils.msVideoId = String.valueOf(AppUtils.notificationVideoId);
                    // fcmVideoLinks must hold at least eight '#'-separated parts, in the order
                    // high, medium, low-medium, low, then the four preview qualities. With fewer
                    // parts the array index throws. For example, "a#b#c#d#e#f#g#h" puts "a" into
                    // msHighQualityUrl and "h" into msPreviewLowQualityUrl.
                    String[] videoLinks = notification_video_links.split("#");
                    AppUtils.msHighQualityUrl = videoLinks[0];
                    AppUtils.msMediumQualityUrl = videoLinks[1];
                    AppUtils.msLowMediumQualityUrl = videoLinks[2];
                    AppUtils.msLowQualityUrl = videoLinks[3];
                    AppUtils.msPreviewHighQualityUrl = videoLinks[4];
                    AppUtils.msPreviewMediumQualityUrl = videoLinks[5];
                    AppUtils.msPreviewLowMediumQualityUrl = videoLinks[6];
                    AppUtils.msPreviewLowQualityUrl = videoLinks[7];
                    AppUtils.msVideoClickedFrom = 5;
                    detailIntent = new Intent(this, MS_VideoDetailsActivity.class);
                } else {
                    // For the AS screens the whole fcmVideoLinks value is used as the video id,
                    // with no splitting.
                    AppUtils.asVideoId = notification_video_links;
                    AppUtils.asVideoClickedFrom = 5;
                    detailIntent = new Intent(this, AS_VideoDetailsActivity.class);
                }
            }
            // Back stack: main screen, then the matching video list, then the details screen when
            // the message names a video
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addParentStack(MainActivity.class);
            stackBuilder.addNextIntent(new Intent(this, MainActivity.class));
            // For type 1 the list screen is added only when isUserSubscribed returns 1. For an
            // unsubscribed user the back stack goes straight from the main screen to the details
            // screen.
            if (Integer.parseInt(notification_type) == 1) {
                if (AppUtils.isUserSubscribed(this) == 1) {
                    Intent msListIntent = new Intent(this, MS_VideosActivity.class);
                    stackBuilder.addNextIntent(msListIntent);
                }
            } else {
                Intent asListIntent = new Intent(this, AS_VideosActivity.class);
                stackBuilder.addNextIntent(asListIntent);
            }
            if (detailIntent != null) {
                stackBuilder.addNextIntent(detailIntent);
            }
            // The intents carry no extras, so the chosen video lives only in the AppUtils fields
            // set above, and each later message overwrites those fields. FLAG_UPDATE_CURRENT with
            // request code 0 makes every notification share one PendingIntent identity.
            PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
            Uri ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelId = "LearnCo";
                String channelDescription = "New Message from LearnCo";
                // Creating a channel whose id already exists leaves that channel in place, so
                // running this for every message adds no duplicates. The id must match the one
                // passed to the builder below.
                NotificationChannel mChannel = new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_HIGH);
                mChannel.enableLights(true);
                mChannel.setLightColor(Color.RED);
                mChannel.enableVibration(true);
                mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                mChannel.setDescription(channelDescription);
                mChannel.setShowBadge(true);
                mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                getNotificationManager().createNotificationChannel(mChannel);
            }
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "LearnCo");
            builder.setContentTitle(notification_title);
            builder.setContentText(notification_message);
            builder.setContentIntent(pendingIntent);
            builder.setSound(ringtone);
            builder.setSmallIcon(R.mipmap.ic_launcher_notification);
            builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
            builder.setAutoCancel(true);
            // On versions before O the channel's importance does not apply, so high priority is
            // set on the notification itself to keep it prominent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            }
            // The notification is posted once the image request ends
            ImageRequest imageRequest = new ImageRequest(notification_image_url, new Response.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap response) {
                    // nextInt(15) + 65 gives ids 65 to 79. When two messages draw the same id, the
                    // later one replaces the earlier one in the shade.
                    int notification_id = new Random().nextInt(15) + 65;
                    builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(response).setSummaryText(notification_message));
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    try {
                        notificationManager.notify(notification_id, builder.build());
                    } catch (Exception ex) {
                    }
                    builder.setLargeIcon(response);
                }
            }, 0, 0, null, Bitmap.Config.RGB_565, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Without its image the message is still shown, with no picture.
                    getNotificationManager().notify(new Random().nextInt(15) + 65, builder.build());
                }
            });
            // Volley runs the download off the main thread and delivers either callback on the
            // main thread, after onMessageReceived has already returned.
            VolleySingleton.getInstance(MyFirebaseMessagingService.this).addToRequestQueue(imageRequest);
        }
    }
    @Override
    public void onNewToken(String token) {
        // The new registration token is handed to TokenStore as soon as Firebase issues it.
        new TokenStore(this).saveToken(token);
    }
}
