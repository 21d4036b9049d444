/*
 * Checks what GcmMessageHandler.sendNotification and ChabokFirebaseMessaging.sendNotification post
 * for a payload bundle: title, text, channel, colors, small icon, action buttons, custom layouts,
 * the badge count, and the alert and sound chosen from topic settings. Each helper cancels earlier
 * notifications before posting, so the first posted notification is the one just built. Where the
 * two handlers share a rule they are run on the same payloads. Where they differ, such as how a
 * topic becomes a channel name, their results are compared.
 */
package com.lorredex.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.graphics.Color;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.List;

/** What the two handlers' sendNotification build from a payload, and the rules they follow. */
@RunWith(PushTestRunner.class)
public class NotificationContentTest extends NotificationTestBase {
    /**
     * Two buttons as JSON. The second has an id of a single space, and the tests expect only the
     * first to appear, so a button with a blank id is dropped. The first button's url carries no
     * scheme.
     */
    static final String ACTIONS = "[{\"id\":\"yes\",\"title\":\"Yes\",\"url\":\"example.org\"},{\"id\":\" \",\"title\":\"Skipped\"}]";

    /**
     * GCM counterpart of fcmShow. The messageId comes from the payload and is null when the bundle
     * has none.
     */
    Notification gcmShow(Bundle extras) {
        nm.cancelAll();
        GcmMessageHandler.sendNotification(app, Activity.class, new ChabokNotification(extras.getString("messageId"), "T", "B", 0, extras));
        return posted().get(0);
    }

    /**
     * Resource id of a drawable by name, or 0 when the package has none, as
     * Resources.getIdentifier returns.
     */
    int drawable(String name) {
        return app.getResources().getIdentifier(name, "drawable", app.getPackageName());
    }

    @Test
    public void gcmNotificationFromThePayload() {
        Notification n = gcmShow(bundle("messageId", "content-1", "title", "Title", "body", "Body", "collapse_key", "public/news",
                "color", "00f", "ledColor", "#00ff00", "smallIcon", "common_full_open_on_phone",
                "actions", ACTIONS, "androidBadge", "3"));

        assertEquals("Title", n.extras.getString(NotificationCompat.EXTRA_TITLE));
        assertEquals("Body", n.extras.getCharSequence(NotificationCompat.EXTRA_TEXT).toString());
        // A public/ topic posts to the channel named by what follows the prefix, so "public/news"
        // gives "news".
        assertEquals("news", n.getChannelId());
        // A three-digit color is expanded digit by digit: "00f" reads as #0000ff, which is
        // Color.BLUE.
        assertEquals(Color.BLUE, n.color);
        assertEquals(drawable("common_full_open_on_phone"), n.getSmallIcon().getResId());
        // Of the two buttons in ACTIONS only the one with id "yes" survives.
        assertEquals(1, n.actions.length);
        assertEquals("Yes", n.actions[0].title.toString());
        // a payload badge replaces the count; without one it grows while in the background
        assertEquals(3, client.getBadge());
        // The badge also goes out on the bus as a BadgeUpdate event, which the recorder catches.
        assertEquals(3, recorder.of(BadgeUpdate.class).get(0).badge);
        gcmShow(bundle("messageId", "content-2"));
        // This payload has no androidBadge, so the count goes from 3 to 4.
        assertEquals(4, client.getBadge());
    }

    @Test
    public void gcmAndFcmNotificationsTakeTheirIdsFromOneCounter() {
        gcmShow(bundle("messageId", "ids-1"));
        // Id of the GCM notification, the only one active after gcmShow's cancelAll.
        int gcmId = shadowOf(nm).getActiveNotifications()[0].getId();
        ChabokFirebaseMessaging.sendNotification(app, Activity.class, new ChabokNotification("ids-2", "T", "B", 0, bundle()));
        assertEquals(2, posted().size());
        // The FCM post takes the next id from the same counter, so it sits at gcmId + 1 beside the
        // GCM one.
        assertNotNull(shadowOf(nm).getNotification(gcmId + 1));
    }

    @Test
    public void colorsOtherThanRgbOrRrggbbAndUnknownIconsAreIgnored() {
        // An eight-digit value with alpha, a five-digit value and a color name are each rejected
        // by both handlers.
        for (String color : new String[]{"#ff0000ff", "#12345", "blue"}) {
            Notification gcm = gcmShow(bundle("color", color, "ledColor", color, "smallIcon", "no_such_icon"));
            Notification fcm = fcmShow(bundle("color", color, "ledColor", color, "smallIcon", "no_such_icon"));
            for (Notification n : new Notification[]{gcm, fcm}) {
                assertEquals(NotificationCompat.COLOR_DEFAULT, n.color);
                // An icon name that does not resolve falls back to the client's own notification
                // icon.
                assertEquals(client.getNotificationIcon(), n.getSmallIcon().getResId());
            }
        }
    }

    @Test
    public void fcmNotificationChannelColorsAndTemplate() {
        // Puts a default notification color in the app's manifest metadata. The FCM handler uses
        // it when the payload carries no color.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData =
                bundle(AdpPushClient.DEFAULT_NOTIFICATION_COLOR, "#0000ff");
        Notification n = fcmShow(bundle("messageId", "content-3", "title", "Title", "message", "Text",
                "androidChannelId", "promo", "androidChannelName", "Promotions", "ledColor", "f00",
                "actions", ACTIONS, "template", "{\"type\":1}", "mediaUrl", "http://media.example/offer.png"));

        assertEquals("promo", n.getChannelId());
        NotificationChannel channel = nm.getNotificationChannel("promo");
        assertEquals("Promotions", channel.getName().toString());
        assertTrue(channel.shouldShowLights());
        // The led color "f00" reaches the channel as red with lights on, because from Android O
        // lights belong to the channel.
        assertEquals(Color.RED, channel.getLightColor());
        assertEquals(Color.BLUE, n.color);
        assertEquals("Text", n.extras.getCharSequence(NotificationCompat.EXTRA_TEXT).toString());
        assertEquals(1, n.actions.length);
        // Template type 1 swaps in the library's own collapsed and expanded layouts.
        assertEquals(com.lorredex.push.R.layout.notification_default, n.contentView.getLayoutId());
        assertEquals(com.lorredex.push.R.layout.notification_expanded, n.bigContentView.getLayoutId());

        // The channel follows the topic: this device and personal topics, or the default one.
        setInstallationId("inst-9");
        // For the same topics the two handlers name channels differently. FCM maps private/offers
        // to "Personal offers" and this device's user topic to "default". GCM gives "Personal
        // offers (private)" and "This Device", and it keeps the first part of a topic with any
        // other prefix.
        assertEquals("Personal offers", fcmShow(bundle("collapse_key", "private/offers")).getChannelId());
        assertEquals("default", fcmShow(bundle("collapse_key", "user/inst-9")).getChannelId());
        assertEquals("Personal offers (private)", gcmShow(bundle("collapse_key", "private/offers")).getChannelId());
        assertEquals("This Device", gcmShow(bundle("collapse_key", "user/inst-9")).getChannelId());
        assertEquals("sport", gcmShow(bundle("collapse_key", "sport/today")).getChannelId());
    }

    @Test
    public void topicSettingsChooseAlertAndSound() {
        // Sound and lights belong to the channel from Android O on, so the notification as built is
        // read where the app's handler sees it.
        final List<ChabokNotification> built = new ArrayList<>();
        // Returning the result of List.add, which is always true, lets the build go on while each
        // message is recorded in order.
        client.addNotificationHandler(new NotificationHandler() {
            @Override
            public boolean buildNotification(ChabokNotification message, NotificationCompat.Builder builder) {
                return built.add(message);
            }
        });
        // With alerts turned off for the news topic, both the GCM and the FCM push on it are
        // silent.
        client.updateNotificationSettings("news", "ding", false);
        gcmShow(bundle("collapse_key", "news"));
        fcmShow(bundle("collapse_key", "news"));
        client.updateNotificationSettings("news", "ding", true);
        // The topic is now set to alert with the sound "ding", which overrides this push's own
        // "push" of "false".
        gcmShow(bundle("collapse_key", "news", "push", "false"));
        // Other topics keep the push's own flag: a "push" of "false" is silent.
        gcmShow(bundle("collapse_key", "other", "push", "false"));
        // An FCM push with no push flag alerts.
        fcmShow(bundle("collapse_key", "other"));

        // Indexes follow the five posts above in order: two news pushes, the news push after
        // re-enabling, then the two other-topic pushes.
        assertFalse(built.get(0).isAlert());
        assertFalse(built.get(1).isAlert());
        assertTrue(built.get(2).isAlert());
        assertEquals("ding", built.get(2).getSound());
        assertFalse(built.get(3).isAlert());
        assertNull(built.get(3).getSound());
        assertTrue(built.get(4).isAlert());
    }
}
