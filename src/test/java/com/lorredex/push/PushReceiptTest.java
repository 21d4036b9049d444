package com.lorredex.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.HashSet;

/** GCM and FCM receipt through the message services, and the rules that drop a push. */
@RunWith(PushTestRunner.class)
public class PushReceiptTest extends NotificationTestBase {

    @Test
    public void gcmPushIsNotifiedThroughTheClient() {
        // The received topic checked below is built from this stored user id: user u1 and
        // collapse_key public/news give .../user/u1/public/news.
        client.getSharedPreferences().edit().putString("userId", client.encrypt("u1")).commit();
        gcm(bundle("messageId", "gcm-1", "title", "Hello", "message", "World", "collapse_key", "public/news"));

        assertEquals(1, posted().size());
        Notification n = posted().get(0);
        assertEquals("Hello", n.extras.getString(NotificationCompat.EXTRA_TITLE));
        assertEquals("World", n.extras.getCharSequence(NotificationCompat.EXTRA_TEXT).toString());
        // collapse_key public/news selects channel news, without the public/ prefix. A push with
        // no collapse_key goes to the default channel (see the FCM test).
        assertEquals("news", n.getChannelId());
        // The push travelled as a GcmMessageEvent and a SendNotificationEvent on the bus.
        GcmMessageEvent received = recorder.of(GcmMessageEvent.class).get(0);
        assertEquals("app/cyvilin/user/u1/public/news",
                received.getIntent().getStringExtra(AdpPushClient.PUSH_MSG_RECEIVED_TOPIC));
        assertEquals(1, recorder.of(SendNotificationEvent.class).size());
        // Recording gcm-1 as notified is what makes a later push with the same messageId be
        // dropped.
        assertTrue(AdpPushClient.hasNotified("gcm-1"));
    }

    @Test
    public void gcmPushesThatAreNotShown() {
        // The deviceId filter compares against this installation id, so it must be set before the
        // pushes.
        setInstallationId("inst-1");
        // addressed to another installation (the id compares ignoring case)
        gcm(bundle("messageId", "gcm-2", "title", "T", "deviceId", "inst-2"));
        // neither text nor title
        gcm(bundle("messageId", "gcm-3", "message", ""));
        // already received by the live connection
        PushConnectionManager.dataCache.add("gcm-4");
        gcm(bundle("messageId", "gcm-4", "title", "T"));
        assertEquals(0, posted().size());
        // Dropped pushes never reach the bus either, not only the notification manager.
        assertEquals(0, recorder.of(GcmMessageEvent.class).size());

        // INST-1 matches inst-1, so this push is shown.
        gcm(bundle("messageId", "gcm-5", "title", "T", "deviceId", "INST-1"));
        // already notified: the same id again
        gcm(bundle("messageId", "gcm-5", "title", "T"));
        // The result is one, not two, because the repeated gcm-5 was dropped.
        assertEquals(1, posted().size());
    }

    @Test
    public void inTheForegroundGcmIsLeftToTheLiveConnection() {
        Robolectric.buildActivity(Activity.class).setup();
        // Idling delivers the activity's start, so the client sees the app in the foreground
        // before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(client.isForeground());

        gcm(bundle("messageId", "gcm-6", "title", "T"));
        // In the foreground the message still goes on the bus, but no notification is sent.
        assertEquals(1, recorder.of(GcmMessageEvent.class).size());
        assertEquals(0, recorder.of(SendNotificationEvent.class).size());
        assertEquals(0, posted().size());
    }

    @Test
    public void fcmPushIsNotifiedAndCancelNotifRemovesNotifications() {
        fcm(bundle("messageId", "fcm-1", "title", "Sale", "message", "Today", "collapse_key", "private/offers"));
        fcm(bundle("messageId", "fcm-2", "title", "Sale 2", "message", "Now"));
        assertEquals(2, posted().size());
        StatusBarNotification sale = null;
        for (StatusBarNotification s : shadowOf(nm).getActiveNotifications())
            if ("Sale".equals(s.getNotification().extras.getString(NotificationCompat.EXTRA_TITLE))) sale = s;
        assertEquals("Personal offers", sale.getNotification().getChannelId());
        assertEquals("Today", sale.getNotification().extras.getCharSequence(NotificationCompat.EXTRA_TEXT).toString());

        // a number cancels that notification, -1 cancels all
        fcm(bundle("cancelNotif", String.valueOf(sale.getId())));
        assertEquals(1, posted().size());
        // The one left is fcm-2, which had no collapse_key and so used the default channel.
        assertEquals("default", posted().get(0).getChannelId());
        fcm(bundle("cancelNotif", "-1"));
        assertEquals(0, posted().size());
    }

    @Test
    public void untitledPushesShowTheAppsLabel() {
        fcm(bundle("messageId", "fcm-3", "message", "Hello"));
        assertEquals("Cyvilin", posted().get(0).extras.getString(NotificationCompat.EXTRA_TITLE));
        nm.cancelAll();
        // messageFrom does not take the place of a missing title.
        gcm(bundle("messageId", "gcm-7", "message", "Hi", "messageFrom", "Ali"));
        assertEquals("Cyvilin", posted().get(0).extras.getString(NotificationCompat.EXTRA_TITLE));
    }

    @Test
    public void newFcmTokenIsPostedAndSharedTopicsAreSubscribedAgain() throws Exception {
        // tok-1 is stored before the restart so that the refreshed tokens are compared with it.
        client.getSharedPreferences().edit().putString("deviceToken", "tok-1")
                .putStringSet("topics", new HashSet<>(Arrays.asList("public/news", "secret"))).commit();
        client.dismiss();
        client = TestClients.init(app);
        client.addListener(recorder);

        fcm(new Intent(FirebaseMessagingService.NEW_TOKEN).putExtra("token", "TOK-1"));
        // TOK-1 differs from the stored tok-1 only in case, and no TokenRefreshEvent is raised for
        // it.
        assertEquals(0, recorder.of(TokenRefreshEvent.class).size());

        fcm(new Intent(FirebaseMessagingService.NEW_TOKEN).putExtra("token", "tok-2"));
        TokenRefreshEvent event = recorder.of(TokenRefreshEvent.class).get(0);
        assertEquals("tok-2", event.getToken());
        assertEquals(ChabokFirebaseMessaging.class.getCanonicalName(), event.getCallerId());
        // The shared topic gets a topic token through InstanceID (a background task).
        SharedPreferences iid = app.getSharedPreferences("com.google.android.gms.iid.InstanceID", 0);
        // Polls for up to 100 × 50 ms = 5 s.
        for (int i = 0; i < 100 && !iid.getAll().toString().contains("/topics/news"); i++)
            Thread.sleep(50);
        assertTrue(iid.getAll().toString(), iid.getAll().toString().contains("/topics/news"));
        // public/news is subscribed again as /topics/news. secret has no public/ prefix and is
        // not.
        assertFalse(iid.getAll().toString().contains("/topics/secret"));
    }
}
