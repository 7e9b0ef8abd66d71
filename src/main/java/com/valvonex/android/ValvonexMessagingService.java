/*
 * Turns incoming Firebase data messages into a single app notification and stores each new
 * messaging token. The notification text comes from the collapse key, and the "url", "image" and
 * "badge" data entries set the tap target, the large icon and the count. A positive badge posts or
 * replaces the notification under NOTIFICATION_ID; a zero or missing badge clears all of them.
 * onNewToken saves the token in Settings and, for a logged-in user, registers it with ValvonexAPI.
 */
package com.valvonex.android;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.valvonex.android.Business.ApiStatusResult;
import com.valvonex.android.Business.ValvonexAPI;

import java.util.Map;

public class ValvonexMessagingService extends FirebaseMessagingService {

    private final static String TAG = "MessagingService";
    public final static int NOTIFICATION_ID = 1;

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();

        /* Create the notification
         */
        String text = message.getCollapseKey();
        String url = data.get("url");
        String imageUrl = data.get("image");
        String badgeStr = data.get("badge");
        // A missing badge gives 0 and "3" gives 3. A non-numeric value makes parseInt throw
        // NumberFormatException, so no notification is posted or cleared.
        int badge = badgeStr != null ? Integer.parseInt(badgeStr) : 0;
        Log.d(TAG, "From: " + message.getFrom());

        Intent intent = new Intent(this, MainActivity.class);
        // With both flags, a MainActivity already in the task has the activities above it cleared
        // and receives this intent as a new intent instead of being created again.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The receiving activity must read exactly these extra keys to get the link and the badge
        // count.
        intent.putExtra("open.url", url);
        intent.putExtra("badge.count", badge);
        // UPDATE_CURRENT puts this message's extras into a pending intent that is still unused.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // With badge 0, cancelAll removes every notification this app has posted, not only the one
        // under NOTIFICATION_ID.
        if (badge > 0) {
            // Final so the image callback below can finish building it; setNumber shows the badge
            // count and the defaults add the lights and the sound.
            final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ic_logo)
                    .setContentTitle(getString(R.string.app_name))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                    .setContentText(text)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setNumber(badge)
                    .setDefaults(NotificationCompat.DEFAULT_LIGHTS | NotificationCompat.DEFAULT_SOUND);
            if (imageUrl != null && !imageUrl.isEmpty()) {
                // The image loads asynchronously, and the notification is posted only from this
                // callback once loading ends. If no bitmap comes back, it is still posted without
                // a large icon.
                UrlImageViewHelper.loadUrlDrawable(this, imageUrl, new UrlImageViewCallback() {
                    @Override
                    public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url, boolean loadedFromCache) {
                        if (loadedBitmap != null)
                            notificationBuilder.setLargeIcon(loadedBitmap);
                        if (notificationManager != null)
                            notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
                    }
                });
            } else {
                // Posting under the fixed NOTIFICATION_ID replaces any earlier notification
                // instead of stacking a new one.
                if (notificationManager != null)
                    notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
            }
        } else {
            if (notificationManager != null)
                notificationManager.cancelAll();
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        Settings settings = Settings.getInstance();
        // Save the unique identifier for messaging
        settings.setMessagingRegId(token);
        // Saving before contacting the server keeps the token stored even if registration below
        // fails.
        settings.save();

        // If user is logged in then send registration id to server
        if (settings.getUser().isLoggedIn()) {
            // A null result or a status other than "ok", compared case-insensitively so "OK" also
            // succeeds, only logs an error and leaves the sent flag as it was.
            ApiStatusResult status = ValvonexAPI.getInstance().registerPushToken(token);
            if (status != null && status.getStatus() != null && status.getStatus().toLowerCase().equals("ok")) {
                // Only ever sets the flag to true; nothing in this service sets it back to false.
                settings.setMessagingRegIdSent();
                settings.save();
            } else {
                if (status != null && status.getMessage() != null)
                    Log.i(TAG, "Error sending the messaging registration id to server: " + status.getMessage());
                else
                    Log.i(TAG, "Error sending the messaging registration id to server");
            }
        }
    }

    private void sendNotification(Bundle bundle) {
        Log.d(TAG, "Received bundle " + bundle);
    }

    /**
     * Create and show a simple notification containing the received message.
     *
     * @param message message received.
     */
    private void sendNotification(String message) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /*Request code*/, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_logo)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null)
            notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }
}
