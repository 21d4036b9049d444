package com.lorredex.push;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.lorredex.push.service.RegistrationIntentService;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/** Test helper: a fresh client per test, since the client is a process-wide singleton. */
public final class TestClients {
    /**
     * The part after the slash is the sender id, 123456789.
     */
    public static final String APP_ID = "cyvilin/123456789";

    private TestClients() {
    }

    /**
     * Forgets the client and the static settings that outlive it. The environment and the default
     * tracker are set again by MyApplication.onCreate before every test.
     */
    public static void reset() {
        try {
            // get() throws IllegalStateException when no client exists.
            AdpPushClient.get().dismiss();
        } catch (IllegalStateException noClient) {
            // nothing to forget
        }
        set("pushClientInstance", null);
        if (PushConnectionManager.client != null) {
            // The live connection is closed too, so its messages cannot reach the next test.
            PushConnectionManager.client.disconnectExistingClient();
            PushConnectionManager.client = null;
        }
        // The cache holds ids of messages already received; left filled, it would drop pushes in
        // later tests.
        PushConnectionManager.dataCache.clear();
        set("FORCE_STICKY", false);
        // failed_tries is static and would otherwise carry over into the backoff delays of the
        // next test.
        AdpPushClient.failed_tries = 0;
    }

    public static AdpPushClient init(Context context) {
        reset();
        return AdpPushClient.init(context, Activity.class, APP_ID, "test-api-key", "user", "pass");
    }

    private static void set(String name, Object value) {
        try {
            Field field = AdpPushClient.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits up to 10 s for the condition. */
    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // fail throws, so the loop ends here.
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** The next start of the service, with that action when one is given. */
    public static Intent awaitStarted(Application app, Class<?> service, String action) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Each intent is taken off the queue as it is read, so non-matching starts are skipped
            // for good.
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                Thread.sleep(20);
            } else if (intent.getComponent().getClassName().equals(service.getName())
                    && (action == null || action.equals(intent.getAction()))) {
                return intent;
            }
        }
        fail(service.getSimpleName() + " " + action + " not started");
        return null;
    }

    /** Runs the token service that a registration starts, as Android would, and waits for the save. */
    public static void runRegistration(Application app, AdpPushClient client) throws InterruptedException {
        Intent intent = awaitStarted(app, RegistrationIntentService.class, null);
        Robolectric.buildIntentService(RegistrationIntentService.class, intent).create().handleIntent();
        // registering is cleared whether the save succeeded or failed; the caller tells the two
        // apart.
        await("registration", () -> !client.registering);
    }
}
