/*
 * Tests the push message service in two areas. First, how data messages become a single
 * notification under a fixed id, or clear it. Second, how new push tokens are stored and sent to
 * /register_push_token. Each test builds a fresh service and reads notifications from the shadow
 * NotificationManager and the sent flag straight from the shared preferences file. Whether a token
 * is sent depends on login state, so some tests log in first, and one completes a full login
 * through LoginActivity.
 */
package com.valvonex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;

public class ValvonexMessagingServiceTest extends AppTestCase {

    ValvonexMessagingService service() {
        return Robolectric.buildService(ValvonexMessagingService.class).create().get();
    }

    /**
     * The collapse key becomes the notification text; badge and image are added only when given,
     * so passing null tests a missing value.
     */
    static RemoteMessage message(String badge, String image) {
        RemoteMessage.Builder builder = new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .setCollapseKey("3 new shifts").addData("url", "http://pages/calendar");
        if (badge != null) builder.addData("badge", badge);
        if (image != null) builder.addData("image", image);
        return builder.build();
    }

    static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Reads the stored flag telling whether the current push token reached the server.
     */
    static boolean sent() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.valvonex.android.Settings", 0)
                .getBoolean("messagingRegIdSent", false);
    }

    @Test
    public void badgeMessagePostsNotificationThatOpensMain() {
        // Badge 3 posts one notification under the fixed id, with a fixed title, the collapse key
        // as text, and number 3.
        service().onMessageReceived(message("3", null));
        assertEquals(1, shadowOf(notifications()).getAllNotifications().size());
        Notification notification = shadowOf(notifications()).getNotification(ValvonexMessagingService.NOTIFICATION_ID);
        assertEquals("Valvonex", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("3 new shifts", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(3, notification.number);

        // Tapping opens the main screen with the message URL and badge as extras, the same keys
        // MainActivityTest's push intents use.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), className(tap));
        assertEquals("http://pages/calendar", tap.getStringExtra("open.url"));
        assertEquals(3, tap.getIntExtra("badge.count", 0));
    }

    @Test
    public void laterMessageOpensItsOwnUrlAndBadge() {
        service().onMessageReceived(message("3", null));
        // This later message has no collapse key and replaces the notification, and its tap intent
        // carries the new URL and badge 5 instead of the first message's.
        RemoteMessage later = new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("url", "http://pages/notifications").addData("badge", "5").build();
        service().onMessageReceived(later);
        Notification notification = shadowOf(notifications()).getNotification(ValvonexMessagingService.NOTIFICATION_ID);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("http://pages/notifications", tap.getStringExtra("open.url"));
        assertEquals(5, tap.getIntExtra("badge.count", 0));
    }

    @Test
    public void imageMessageIsPostedOnceImageLoaded() throws Exception {
        // The logo is served as the image, so the notification appears only after the download,
        // and the single request shows the image is fetched once.
        server.answer("/push.png", Files.readAllBytes(Paths.get("src/main/res/drawable/ic_logo.png")));
        service().onMessageReceived(message("1", server.url() + "/push.png"));
        waitFor(() -> shadowOf(notifications()).getNotification(ValvonexMessagingService.NOTIFICATION_ID) != null);
        assertEquals(1, server.requestsTo("/push.png").size());
        assertNotNull(shadowOf(notifications()).getNotification(ValvonexMessagingService.NOTIFICATION_ID).getLargeIcon());
    }

    @Test
    public void zeroOrMissingBadgeCancelsNotifications() {
        ValvonexMessagingService service = service();
        service.onMessageReceived(message("2", null));
        // A badge of 0, like a missing badge, clears the notification posted just before.
        service.onMessageReceived(message("0", null));
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
        service.onMessageReceived(message("2", null));
        service.onMessageReceived(message(null, null));
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }

    @Test
    public void newTokenIsSentForLoggedInUserAndMarkedOnOkInAnyCase() {
        logIn("T1");
        server.answer("/register_push_token", "{\"status\":\"error\",\"message\":\"Try later\"}");
        // The token is stored even though the server refuses it, but the sent flag stays false.
        service().onNewToken("push-1");
        assertEquals("push-1", Settings.getInstance().getMessagingRegId());
        assertFalse(sent());

        // The status here is an uppercase OK, and it still marks the token as sent.
        server.answer("/register_push_token", "{\"status\":\"OK\"}");
        service().onNewToken("push-2");
        // The second request carries both the new push token and the session token.
        String request = server.requestsTo("/register_push_token").get(1);
        assertTrue(request.contains("push_token=push-2") && request.contains("token=T1"));
        assertTrue(sent());
    }

    @Test
    public void loggedOutTokenIsOnlyStoredAndLoginSendsIt() throws Exception {
        // While logged out, the token is only stored: nothing is sent and the flag stays false.
        service().onNewToken("push-3");
        assertEquals("push-3", Settings.getInstance().getMessagingRegId());
        assertTrue(server.requestsTo("/register_push_token").isEmpty());
        assertFalse(sent());

        server.answer("/login", LoginActivityTest.LOGIN_OK);
        Settings.getInstance().setIntroShownBefore();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        LoginActivityTest.submit(login, "anna@valvonex.com", "secret");
        waitFor(login::isFinishing);
        // The login request carries the stored push token, and the successful login marks it as
        // sent.
        assertTrue(server.requestsTo("/login").get(0).contains("push_token=push-3"));
        assertTrue(sent());
    }
}
