/*
 * Shared setup for the notification tests. Each test gets the Robolectric application, a client
 * from TestClients, the notification manager and a recorder listening for the client's events, all
 * released after the test. Helpers start the GCM and FCM services the way Android would and wait
 * for their background executors and the main looper. Others post a notification through the FCM
 * handler, list what the manager holds and build string bundles.
 */
package com.lorredex.push;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;


import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * A fresh client with no activity started (so the app is in the background), a recorder of the
 * library's bus events, and the message services run as Android would start them.
 */
public abstract class NotificationTestBase {
    Application app;
    AdpPushClient client;
    NotificationManager nm;
    final Recorder recorder = new Recorder();
    /**
     * One controller per service class, so later starts reach the same instance and tearDown can
     * destroy each.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();

    public static class Recorder {
        /**
         * CopyOnWriteArrayList lets events arrive from worker threads while of() iterates over a
         * snapshot.
         */
        final List<Object> events = new CopyOnWriteArrayList<>();

        public void onEvent(Object event) {
            events.add(event);
        }

        <T> List<T> of(Class<T> type) {
            // Filters by runtime type in arrival order, so subclasses of type are included.
            List<T> found = new ArrayList<>();
            for (Object e : events)
                if (type.isInstance(e)) found.add(type.cast(e));
            return found;
        }
    }

    @Before
    public void setUpClient() {
        app = RuntimeEnvironment.getApplication();
        client = TestClients.init(app);
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        client.addListener(recorder);
    }

    @After
    public void tearDownClient() {
        // Destroys every service started in the test before the recorder is removed and the client
        // dismissed.
        for (ServiceController<? extends Service> s : services.values())
            s.destroy();
        client.removeListener(recorder);
        client.dismiss();
    }

    void setInstallationId(String id) {
        // Stores the id as a one-element JSON array, encrypted with CryptoUtil, under
        // installationId. commit writes synchronously, so the id is there for the next read.
        client.getSharedPreferences().edit()
                .putString("installationId", CryptoUtil.encrypt(new JSONArray().put(id).toString(), app)).commit();
    }

    /** GCM starts the handler with the message as extras; returns once its queued work is done. */
    GcmMessageHandler gcm(Bundle message) {
        // Adds a "from" sender extra, as in a real GCM delivery.
        Intent intent = new Intent(app, GcmMessageHandler.class).putExtras(message).putExtra("from", "123456789");
        GcmMessageHandler service = start(GcmMessageHandler.class, intent);
        drain(GcmMessageHandler.class, "scheduler");
        return service;
    }

    ChabokFirebaseMessaging fcm(Intent intent) {
        ChabokFirebaseMessaging service = start(ChabokFirebaseMessaging.class, intent);
        drain(ChabokFirebaseMessaging.class, "notificationScheduler");
        return service;
    }

    ChabokFirebaseMessaging fcm(Bundle message) {
        return fcm(new Intent(app, ChabokFirebaseMessaging.class).putExtras(message).putExtra("from", "123456789"));
    }

    /** Like Android, one service instance gets every start until it is destroyed. */
    @SuppressWarnings("unchecked")
    private <S extends Service> S start(Class<S> type, Intent intent) {
        ServiceController<S> controller = (ServiceController<S>) services.get(type);
        if (controller == null)
            services.put(type, controller = Robolectric.buildService(type, intent).create());
        return controller.withIntent(intent).startCommand(0, 1).get();
    }

    private static void drain(Class<?> owner, String field) {
        try {
            // Reads the private static executor named by field from owner, passing null for the
            // instance. It then submits an empty task and waits up to ten seconds for it. Any
            // failure, a timeout included, fails the test as an AssertionError.
            Field f = owner.getDeclaredField(field);
            f.setAccessible(true);
            ((ExecutorService) f.get(null)).submit(() -> { }).get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // Then runs whatever that work posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Shows the push through the FCM handler, alone, and returns what was posted. */
    Notification fcmShow(Bundle extras) {
        // Clears earlier notifications so index 0 of posted() is the one just built.
        nm.cancelAll();
        ChabokFirebaseMessaging.sendNotification(app, Activity.class, new ChabokNotification(extras.getString("messageId"), "T", "B", 0, extras));
        return posted().get(0);
    }

    List<Notification> posted() {
        return shadowOf(nm).getAllNotifications();
    }

    static Bundle bundle(String... keyValues) {
        Bundle b = new Bundle();
        // Takes arguments as key, value pairs. An odd count throws ArrayIndexOutOfBoundsException
        // on the last key, and no arguments give an empty bundle.
        for (int i = 0; i < keyValues.length; i += 2)
            b.putString(keyValues[i], keyValues[i + 1]);
        return b;
    }
}
