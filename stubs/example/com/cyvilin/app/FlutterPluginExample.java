// The Flutter plugin's part of the app, as one short example run under Robolectric (README, "Start"):
// Android creates MyApplication from the manifest; this class calls the push client as the plugin
// would, and acts as the Android host where Robolectric does not: it runs the services that the
// client starts and taps the notification that arrives.
package com.cyvilin.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.lorredex.push.AdpPushClient;
import com.lorredex.push.Callback;
import com.lorredex.push.ConnectionStatus;
import com.lorredex.push.PushTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

@RunWith(PushTestRunner.class)
public class FlutterPluginExample {
    private Application app;
    private final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
    private final List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        step("Android created " + app.getClass().getName() + " from the manifest");

        AdpPushClient client = AdpPushClient.init(app, Activity.class, "cyvilin/123456789", "example-api-key", "example-user", "example-pass");
        step("init: client for app " + client.getAppId());

        client.register("alice");
        String id = waitFor(client::getInstallationId);
        step("register: user " + client.getUserId() + ", installation " + id);

        Object status = call(client::getStatus);
        for (int i = 0; i < 100 && status != ConnectionStatus.CONNECTED; i++) {
            Thread.sleep(100);
            status = call(client::getStatus);
        }
        step("live connection: " + status);
        step("subscribe news: " + call(cb -> client.subscribe("news", cb)));
        step("publish to alice: " + call(cb -> client.publish("alice", "default", "Hello from the example", cb)));

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = waitFor(() -> {
            List<Notification> posted = shadowOf(manager).getAllNotifications();
            return posted.isEmpty() ? null : posted.get(0);
        });
        step("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));

        notification.contentIntent.send();
        Intent opened = waitFor(() -> shadowOf(app).getNextStartedActivity());
        step("tap: opened " + opened.getComponent().getClassName());
    }

    private static void step(String what) {
        System.out.println("[example] " + what);
    }

    /** Calls the client with a callback, acting as the host until it answers. */
    private <T> Object call(Consumer<Callback<T>> call) throws Exception {
        CompletableFuture<Object> result = new CompletableFuture<>();
        call.accept(new Callback<T>() {
            @Override
            public void onSuccess(T value) {
                result.complete(value);
            }

            @Override
            public void onFailure(Throwable value) {
                result.complete("failed: " + value.getMessage());
            }
        });
        return waitFor(() -> result.getNow(null));
    }

    /** Runs what Android would run (started services, the main looper) until the value is there. */
    private <T> T waitFor(Supplier<T> value) throws Exception {
        long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(20);
        while (System.currentTimeMillis() < end) {
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                runService(started);
            }
            shadowOf(Looper.getMainLooper()).idle();
            T found = value.get();
            if (found != null) {
                return found;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("the example timed out");
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void runService(Intent intent) throws Exception {
        Class type = Class.forName(intent.getComponent().getClassName());
        if (IntentService.class.isAssignableFrom(type)) {
            Robolectric.buildIntentService(type, intent).create().handleIntent();
            return;
        }
        ServiceController controller = services.get(type);
        if (controller == null) {
            services.put(type, controller = Robolectric.buildService((Class<? extends Service>) type, intent).create());
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = intent.getComponent();
            running.add(info);
            shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
        }
        // Every start is given startId 1, whereas Android gives each start of a running service a
        // new, increasing startId.
        controller.withIntent(intent).startCommand(0, 1);
    }
}
