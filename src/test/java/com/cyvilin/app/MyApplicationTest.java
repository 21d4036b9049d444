/*
 * Robolectric test of the app's start. It checks that the Application instance is MyApplication.
 * It then initializes a client and registers a user, which saves an installation carrying that
 * user id and the store tracker string as defaultTracker. It also checks the host value written to
 * the installation's preferences file.
 */
package com.cyvilin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import android.app.Activity;
import android.app.Application;

import com.lorredex.push.AdpPushClient;
import com.lorredex.push.PushTestRunner;
import com.lorredex.push.TestClients;
import com.lorredex.push.b.Installation;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import pushserver.RestApi;

/** The app's start: Android creates MyApplication from the manifest and calls onCreate. */
@RunWith(PushTestRunner.class)
public class MyApplicationTest {
    @After
    public void tearDown() {
        // Resets the shared client state so later tests start with no initialized client.
        TestClients.reset();
    }

    @Test
    public void startRegistersOnTheProductionServerWithTheStoreTracker() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MyApplication);

        AdpPushClient client = AdpPushClient.init(app, Activity.class, TestClients.APP_ID, "key", "user", "pass");
        client.register("starter");
        // Runs the registration chain so that the installation reaches the server's map before it
        // is read.
        TestClients.runRegistration(app, client);

        Map<String, Object> saved = RestApi.installations.get(client.getInstallationId());
        assertEquals("starter", saved.get("userId"));
        assertEquals(app.getString(R.string.store), saved.get("defaultTracker"));
        // The host is read from the preferences file named by Installation, not from the client's
        // own preferences.
        assertEquals("cyvilin.push.vendor.example", app.getSharedPreferences(Installation.SHARED_PREFERENCES_NAME, 0).getString("host", null));
    }
}
