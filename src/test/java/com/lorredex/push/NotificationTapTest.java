/*
 * Feeds the intents a posted notification carries (its content, delete and action-button
 * PendingIntents) straight into ChabokNotificationOpenedReceiver. It then checks the DeepLinkEvent
 * the recorder caught and the activity, view or broadcast the receiver started. A single
 * NotificationHandler chooses the activity, may mark an open as handled and may stop a
 * notification from being posted. The tests switch its answers through two fields. Most tests post
 * through GCM, and one repeats the open and button checks for FCM.
 */
package com.lorredex.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.lorredex.push.service.ChabokNotificationOpenedReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Taps, dismisses and action buttons through the opened-receiver, and the app's handlers. */
@RunWith(PushTestRunner.class)
public class NotificationTapTest extends NotificationTestBase {
    /**
     * Returned from notificationOpened. True means the app took the open, so no activity is
     * started.
     */
    boolean openedHandled;
    /**
     * Returned from buildNotification. False keeps the notification from being posted.
     */
    boolean build = true;

    final NotificationHandler handler = new NotificationHandler() {
        @Override
        public Class getActivityClass(ChabokNotification message) {
            // Null leaves in place the activity passed to sendNotification, here Activity.
            return "special".equals(message.getExtras().getString("kind")) ? ListActivity.class : null;
        }

        @Override
        public boolean buildNotification(ChabokNotification message, NotificationCompat.Builder builder) {
            return build;
        }

        @Override
        public boolean notificationOpened(ChabokNotification message, ChabokNotificationAction action) {
            return openedHandled;
        }
    };

    Notification show(String... extras) {
        // Adds the handler before each post and cancels earlier notifications. Returns null when
        // the handler vetoed the post.
        client.addNotificationHandler(handler);
        nm.cancelAll();
        Bundle b = bundle(extras);
        GcmMessageHandler.sendNotification(app, Activity.class, new ChabokNotification(b.getString("messageId"), "T", "B", 0, b));
        return posted().isEmpty() ? null : posted().get(0);
    }

    void tap(PendingIntent pending) {
        // Bypasses the system: the intent saved inside the PendingIntent is handed to a new
        // receiver directly, on the test thread.
        new ChabokNotificationOpenedReceiver().onReceive(app, shadowOf(pending).getSavedIntent());
    }

    DeepLinkEvent lastEvent() {
        // Events pile up across taps, so the most recent DeepLinkEvent belongs to the last tap.
        return recorder.of(DeepLinkEvent.class).get(recorder.of(DeepLinkEvent.class).size() - 1);
    }

    @Test
    public void tapOpensTheActivityAndPostsTheClickEvent() throws Exception {
        tap(show("messageId", "tap-1", "trackId", "tr-1").contentIntent);

        assertEquals(AppEvent.ClickedNotification, lastEvent().status);
        assertEquals("tap-1", lastEvent().payload.getString("msgId"));
        assertEquals("tr-1", lastEvent().payload.getString("trackId"));
        assertEquals("OPENED", lastEvent().payload.getString("actionType"));
        // With no choice from the handler, the activity given to sendNotification is started.
        assertEquals(Activity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // A handler may choose the activity, or keep any from starting.
        tap(show("messageId", "tap-2", "kind", "special").contentIntent);
        assertEquals(ListActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        openedHandled = true;
        tap(show("messageId", "tap-3").contentIntent);
        // Once notificationOpened returns true, no activity is started.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void dismissPostsTheDismissEventOnly() throws Exception {
        // The delete intent fires when the notification is swiped away. It reports the dismissal
        // and starts nothing.
        tap(show("messageId", "tap-4").deleteIntent);
        assertEquals(AppEvent.DismissedNotification, lastEvent().status);
        assertEquals("DISMISSED", lastEvent().payload.getString("actionType"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void actionButtonIsBroadcastToTheAppAndOpensItsUrl() throws Exception {
        // The button's PendingIntent is kept from tap-5 before a second notification with
        // identical buttons is posted. The tap must still report tap-5, so the two intents must
        // not collapse into one.
        PendingIntent button = show("messageId", "tap-5", "actions", NotificationContentTest.ACTIONS).actions[0].actionIntent;
        // A later notification with the same button leaves this one's button its own message.
        show("messageId", "tap-5b", "actions", NotificationContentTest.ACTIONS);
        tap(button);

        assertEquals("ACTION_TAKEN", lastEvent().payload.getString("actionType"));
        assertEquals("yes", lastEvent().payload.getString("actionId"));
        Intent broadcast = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        // The button's id becomes the broadcast action. The broadcast is limited to the app's own
        // package and carries the message id as an extra.
        assertEquals("yes", broadcast.getAction());
        assertEquals(app.getPackageName(), broadcast.getPackage());
        assertEquals("tap-5", broadcast.getStringExtra("messageId"));
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://example.org", view.getDataString());
        // Only the view intent was started. A button does not open the app's activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void fcmTapsAndButtonsReportTheirOwnMessage() throws Exception {
        Notification first = fcmShow(bundle("messageId", "tap-8", "actions", NotificationContentTest.ACTIONS));
        fcmShow(bundle("messageId", "tap-9", "actions", NotificationContentTest.ACTIONS));
        // The first FCM notification's content and button intents still name tap-8 after tap-9 is
        // posted with the same buttons.
        tap(first.contentIntent);
        assertEquals("OPENED", lastEvent().payload.getString("actionType"));
        assertEquals("tap-8", lastEvent().payload.getString("msgId"));
        tap(first.actions[0].actionIntent);
        assertEquals("ACTION_TAKEN", lastEvent().payload.getString("actionType"));
        assertEquals("tap-8", lastEvent().payload.getString("msgId"));
    }

    @Test
    public void clickUrlIsOpenedInsteadOfTheActivity() {
        // A clickUrl replaces the activity: the receiver opens it with ACTION_VIEW and starts
        // nothing else.
        tap(show("messageId", "tap-6", "clickUrl", "https://shop.example/sale").contentIntent);
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://shop.example/sale", view.getDataString());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void handlerCanVetoTheNotification() {
        build = false;
        assertNull(show("messageId", "tap-7"));
        // hasNotified still reports the vetoed message id even though nothing was posted.
        assertTrue(AdpPushClient.hasNotified("tap-7"));
    }
}
