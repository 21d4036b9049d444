package com.lorredex.push;

import android.app.Activity;
import android.content.Context;

import java.lang.reflect.Field;

/** Test helper: a fresh client per test, since the client is a process-wide singleton. */
public final class TestClients {
    public static final String APP_ID = "cyvilin/123456789";

    private TestClients() {
    }

    /**
     * Forgets the client and the static settings that outlive it. The environment and the default
     * tracker are set again by MyApplication.onCreate before every test.
     */
    public static void reset() {
        try {
            AdpPushClient.get().dismiss();
        } catch (IllegalStateException noClient) {
            // nothing to forget
        }
        set("pushClientInstance", null);
        if (PushConnectionManager.client != null) {
            PushConnectionManager.client.disconnectExistingClient();
            PushConnectionManager.client = null;
        }
        PushConnectionManager.dataCache.clear();
        set("FORCE_STICKY", false);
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
}
