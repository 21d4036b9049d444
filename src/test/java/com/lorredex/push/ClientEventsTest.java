/*
 * Robolectric tests of client behaviour driven by Android events, using the client, notification
 * manager, recorder and app from NotificationTestBase. Badge values are read back from the
 * BadgeUpdate events the recorder captured. Activities built with Robolectric move the client
 * between background, foreground and focus. Deep links and listener removal are checked through
 * recorded events. The protected-apps guide is checked against the manufacturer value and against
 * whether the vendor's settings activity exists.
 */
package com.lorredex.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Badges, deep links, the app's listeners, the foreground state and the protected-apps guide. */
@RunWith(PushTestRunner.class)
public class ClientEventsTest extends NotificationTestBase {

    /**
     * Lists the badge value of every recorded BadgeUpdate in order, so a test can check the whole
     * sequence rather than only the final count.
     */
    List<Integer> badges() {
        List<Integer> counts = new ArrayList<>();
        for (BadgeUpdate update : recorder.of(BadgeUpdate.class))
            counts.add(update.badge);
        return counts;
    }

    @Test
    public void badgeGrowsInTheBackgroundAndResetsInTheForeground() {
        client.incBadge();
        client.incBadge();
        // A notification posted straight to the manager. The resetBadge call that follows leaves
        // nothing posted.
        nm.notify(7, new Notification());
        client.resetBadge();
        assertEquals(0, posted().size());
        assertEquals(Arrays.asList(1, 2, 0), badges());

        client.incBadge();
        // With auto reset off, the test expects the badge to read 1 after two increments, the
        // second of which is made while in the foreground.
        client.setAutoResetBadge(false);
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        assertTrue(recorder.events.containsAll(Arrays.asList(AppState.LAUNCH, AppState.FOREGROUND)));
        client.incBadge();
        assertEquals(1, client.getBadge());

        // Stopping the activity returns the client to the background. With auto reset back on, the
        // next launch brings the badge to 0.
        activity.pause().stop();
        client.setAutoResetBadge(true);
        Robolectric.buildActivity(Activity.class).setup();
        assertEquals(0, client.getBadge());
    }

    @Test
    public void appListenerAndFocusFollowTheActivities() {
        final List<String> calls = new ArrayList<>();
        client.addAppListener(new AppListener() {
            public void onForeground() { calls.add("foreground"); }
            public void onBackground() { calls.add("background"); }
        });
        // Before any activity has started, the client counts as being in the background.
        assertTrue(client.isBackground());

        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        assertTrue(client.isForeground());
        assertTrue(client.isFocused());
        // Pausing loses focus but does not yet make the app background. Only stop does that, and
        // stop is what fires onBackground.
        activity.pause();
        assertFalse(client.isFocused());
        assertFalse(client.isBackground());
        activity.stop();
        assertTrue(client.isBackground());
        // Each transition calls the listener exactly once, in order.
        assertEquals(Arrays.asList("foreground", "background"), calls);
    }

    @Test
    public void deepLinksAndListeners() throws Exception {
        client.appWillOpenUrl(Uri.parse("cyvilin://offer/7"));
        // A blank URI produces no DeepLinkEvent, which is why only one link is recorded.
        client.appWillOpenUrl(Uri.parse(" "));
        List<DeepLinkEvent> links = recorder.of(DeepLinkEvent.class);
        assertEquals(1, links.size());
        assertEquals(AppEvent.GotDeepLink, links.get(0).status);
        assertEquals("cyvilin://offer/7", links.get(0).payload.getString("deepLinkUrl"));

        // Once the recorder is removed, a reset records nothing. setPushListener registers the
        // same recorder again, so the next reset is recorded.
        client.removeListener(recorder);
        client.resetBadge();
        assertTrue(badges().isEmpty());
        client.setPushListener(recorder);
        client.resetBadge();
        assertEquals(Arrays.asList(0), badges());
    }

    @Test
    public void protectedAppsGuide() {
        String manufacturer = Build.MANUFACTURER;
        try {
            // MANUFACTURER is a static final field, so it is swapped by reflection. The finally
            // block restores it so that other tests see the real value.
            ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "samsung");
            // The first manufacturer value has no guide. The uppercase value set next has one.
            assertFalse(client.hasProtectedAppSupport());
            ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "HUAWEI");
            assertTrue(client.hasProtectedAppSupport());
        } finally {
            ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", manufacturer);
        }

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SharedPreferences prefs = activity.getSharedPreferences("ProtectedApps", 0);
        // Without the vendor's settings activity the guide is skipped for good.
        client.showProtectedAppSettings(activity, "Cyvilin", null, null);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(prefs.getBoolean("skipProtectedAppsMessage", false));

        // Clears the skip flag that the first call stored, so the second call is not cut short.
        prefs.edit().clear().commit();
        // Registers the vendor's protected-apps activity with the shadow package manager, so the
        // guide has a target and shows its dialog.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName(
                "com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"));
        client.showProtectedAppSettings(activity, "Cyvilin", "Protected apps", "Please allow Cyvilin");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The dialog's custom view is the don't-show-again check box. Each toggle writes the skip
        // flag at once, in both directions.
        CheckBox dontShowAgain = (CheckBox) shadowOf(dialog).getView();
        dontShowAgain.setChecked(true);
        assertTrue(prefs.getBoolean("skipProtectedAppsMessage", false));
        dontShowAgain.setChecked(false);
        assertFalse(prefs.getBoolean("skipProtectedAppsMessage", true));
    }
}
