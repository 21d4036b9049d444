/*
 * Integration tests that run PushService and PushConnectionManager under Robolectric against the
 * broker and REST server from pushserver. Each test registers a user through TestClients. It then
 * drives the service by calling onStartCommand with action intents such as START, KEEP_ALIVE,
 * DISCONNECT, RESTART, RECONNECT and BackgroundTimeExceeded, as Android would. Results are
 * observed through the manager's status, the Inbox listener, Broker.published, broadcasts, alarms
 * and preferences. Connection work runs on other threads, so checks poll with TestClients.await
 * rather than asserting at once.
 */
package com.lorredex.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import io.moquette.broker.ClientDescriptor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import pushserver.Broker;
import pushserver.RestApi;

/** The live connection: PushService and the client's live calls against the stand-in's broker. */
@RunWith(PushTestRunner.class)
public class LiveConnectionTest {
    private Application app;
    private AdpPushClient client;
    /**
     * Obtained after the service is created. Its getStatus is what awaitStatus polls.
     */
    private PushConnectionManager manager;
    /**
     * Null until a test starts the service, which is why tearDown destroys it only when set.
     */
    private ServiceController<PushService> service;
    /**
     * The installation id from the last registration. It is used in event paths, and the broker
     * knows the connection by this id.
     */
    private String id;
    private final Inbox inbox = new Inbox();

    /** Receives what arrives on the bus, as an app listener would. */
    public static class Inbox {
        /**
         * A CopyOnWriteArrayList, because messages are added on connection threads while the test
         * thread iterates over the list.
         */
        final List<PushMessage> got = new CopyOnWriteArrayList<>();

        public void onEvent(PushMessage msg) {
            got.add(msg);
        }
    }

    /**
     * Records one outcome. ok() waits up to 10 seconds, fails the test if neither method was
     * called, and is true only on success.
     */
    static class Result implements Callback<Object> {
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * Written on the callback thread and read after the latch wait.
         */
        volatile Throwable error;

        public void onSuccess(Object value) {
            done.countDown();
        }

        public void onFailure(Throwable error) {
            this.error = error;
            done.countDown();
        }

        boolean ok() throws InterruptedException {
            assertTrue("no callback", done.await(10, TimeUnit.SECONDS));
            return error == null;
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The manager keeps its client and its received-id cache in static fields. Clearing them
        // keeps a previous test's connection and message ids out of this one.
        PushConnectionManager.client = null;
        PushConnectionManager.dataCache.clear();
        client = TestClients.init(app);
        client.addListener(inbox);
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
        client.removeListener(inbox);
        // Shuts the client down before the shared reset.
        client.dismiss();
        TestClients.reset();
    }

    @Test
    public void serviceActionsDriveTheConnection() throws Exception {
        // Nothing is connected before registration.
        assertEquals(ConnectionStatus.DISCONNECTED, status());
        connected("alice");
        // Lists PushService as a running service for the status check that follows.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, PushService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        assertEquals(ConnectionStatus.CONNECTED, status());
        // Connecting has scheduled the keep-alive alarm and registered receivers for network
        // changes and for screen off.
        assertNotNull(alarm("KEEP_ALIVE"));
        assertFalse(shadowOf(app).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).isEmpty());
        assertFalse(shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_OFF)).isEmpty());

        // Without Play services the service is sticky; with them only when setSticky(true).
        assertEquals(Service.START_STICKY, run("KEEP_ALIVE"));
        // Setting noGCM to false marks Play services as present, so KEEP_ALIVE now returns not
        // sticky.
        client.getSharedPreferences().edit().putBoolean("noGCM", false).commit();
        assertEquals(Service.START_NOT_STICKY, run("KEEP_ALIVE"));
        client.setSticky(true);
        assertEquals(Service.START_STICKY, run("KEEP_ALIVE"));
        assertTrue(manager.isConnected());

        run("DISCONNECT");
        assertEquals(ConnectionStatus.DISCONNECTED, status());
        assertFalse(manager.isConnected());
        run("RESTART");
        awaitStatus(ConnectionStatus.CONNECTED);
        // Unlike DISCONNECT, BackgroundTimeExceeded also cancels the keep-alive alarm.
        run("BackgroundTimeExceeded");
        assertEquals(ConnectionStatus.DISCONNECTED, status());
        assertNull(alarm("KEEP_ALIVE"));
        // A null intent, as Android passes when it restarts a sticky service, connects again.
        service.get().onStartCommand(null, 0, 2);
        awaitStatus(ConnectionStatus.CONNECTED);
    }

    @Test
    public void publishedMessagesReachTheSubscribersOfTheirPath() throws Exception {
        connected("alice");
        Result sub = new Result();
        // The public topic "news" is reported on the broadcast below under the path ending in
        // public/news.
        client.subscribe("news", sub);
        assertTrue(sub.ok());

        Result pub = new Result();
        client.publish("news", "hello", pub);
        assertTrue(pub.ok());
        PushMessage msg = awaitMessage("news");
        assertEquals("hello", msg.getBody());
        // Each arriving message is also sent as an app broadcast, with its topic and body as
        // extras.
        Intent broadcast = awaitBroadcast("app/cyvilin/public/news");
        assertEquals("hello", broadcast.getStringExtra(AdpPushClient.PUSH_MSG_RECEIVED_MSG));

        // A user's message goes to that user's inbox channel; the own inbox ("default") is subscribed.
        client.publish("bob", "default", "hi bob", new Result());
        PushMessage self = new PushMessage();
        self.setId("self-1");
        self.setUser("alice");
        self.setChannel("default");
        self.setBody("note to self");
        // A message addressed to alice's own default channel comes back through her subscribed
        // inbox.
        client.publish(self, new Result());
        assertEquals("note to self", awaitMessage("default").getBody());
        await(published("app/cyvilin/user/bob/default"));

        // Each row must fail through its callback because it contains a slash. The rows test a bad
        // channel in the two-argument form, a bad channel for a valid user, and a bad user with a
        // valid channel.
        for (String[] bad : new String[][]{{"a/b", null}, {"bob", "a/b"}, {"a/b", "news"}}) {
            Result refused = new Result();
            if (bad[1] == null) {
                client.publish(bad[0], "x", refused);
            } else {
                client.publish(bad[0], bad[1], "x", refused);
            }
            assertFalse(refused.ok());
        }
    }

    @Test
    public void subscribeAndUnsubscribeChangeStoredTopicsInstallationAndConnection() throws Exception {
        connected("carol");
        Result sub = new Result();
        // The topics set stores the private topic as "vip", while getSubscriptions reports it as
        // "private/vip".
        client.subscribe("private/vip", sub);
        assertTrue(sub.ok());
        assertTrue(client.getSharedPreferences().getStringSet("topics", null).contains("vip"));
        assertTrue(Arrays.asList(client.getSubscriptions()).contains("private/vip"));
        // The installation is saved asynchronously, so the server copy is polled until it contains
        // the topic.
        TestClients.await("installation update", () -> String.valueOf(RestApi.installations.get(id).get("subscriptions")).contains("vip"));
        // Private topics arrive on the user's own path, under user/carol/<topic>.
        Broker.deliver("app/cyvilin/user/carol/vip", "{\"id\":\"v1\",\"channel\":\"vip\",\"body\":\"for vips\"}");
        assertEquals("for vips", awaitMessage("vip").getBody());

        Result unsub = new Result();
        client.unsubscribe("private/vip", unsub);
        assertTrue(unsub.ok());
        assertFalse(client.getSharedPreferences().getStringSet("topics", null).contains("vip"));
        // v2 is sent after unsubscribing, and d1 on the default inbox follows it as a marker. Once
        // d1 has arrived, v2 would have arrived too, so vip still has exactly one message.
        Broker.deliver("app/cyvilin/user/carol/vip", "{\"id\":\"v2\",\"channel\":\"vip\"}");
        Broker.deliver("app/cyvilin/user/carol/default", "{\"id\":\"d1\",\"channel\":\"default\"}");
        awaitMessage("default");
        assertEquals(1, count("vip"));

        // Local-only subscriptions are not stored.
        Result local = new Result();
        // The true flag makes the subscription local only, so it is never stored in the topics
        // set.
        client.subscribe("private/local", true, local);
        assertTrue(local.ok());
        assertFalse(client.getSharedPreferences().getStringSet("topics", null).contains("local"));

        // While disconnected, unsubscribing fails through its callback.
        run("DISCONNECT");
        Result offline = new Result();
        client.unsubscribe("private/local", offline);
        assertFalse(offline.ok());
    }

    @Test
    public void eventsWaitForRegistrationThenGoOutOnTheirPaths() throws Exception {
        JSONObject data = new JSONObject().put("sku", "a1");
        // All three are published before registration. They wait until connected, then go out on
        // event/<name>/<id>, track/<name>/<id> and event/clientEvent/<id>.
        client.publishEvent("purchase", data);
        client.track("signup", data);
        client.publishClientEvents("batch-1", new JSONArray().put(data));
        connected("dave");

        JSONObject purchase = new JSONObject(await(published("app/cyvilin/event/purchase/" + id)));
        assertEquals("a1", purchase.getJSONObject("data").getString("sku"));
        assertEquals("a1", new JSONObject(await(published("app/cyvilin/track/signup/" + id))).getJSONObject("data").getString("sku"));
        JSONObject batch = new JSONObject(await(published("app/cyvilin/event/clientEvent/" + id)));
        assertEquals("batch-1", batch.getString("id"));

        // An event that need not go now waits for the next one that must.
        client.publishEvent("later", data, false);
        client.publishEvent("now", data, true);
        await(published("app/cyvilin/event/now/" + id));
        await(published("app/cyvilin/event/later/" + id));
    }

    @Test
    public void offlineEventsGoToTheFallbackOrWaitForTheConnection() throws Exception {
        connected("erin");
        run("DISCONNECT");
        // With both flags true, the event is kept for the next installation save instead of being
        // published. The plain event waits for the connection.
        client.publishEvent("kept", new JSONObject().put("n", 1), true, true);
        client.publishEvent("queued", new JSONObject().put("n", 2));

        // The next installation save carries the fallback events; REGISTERED connects again.
        client.register("erin");
        runRegistration();
        TestClients.await("eventData", () -> RestApi.installations.get(id).get("eventData") != null);
        List<?> eventData = (List<?>) RestApi.installations.get(id).get("eventData");
        // Each eventData entry carries the path the event would have used, with the event's own
        // data nested under data.data.
        Map<?, ?> kept = (Map<?, ?>) eventData.get(0);
        assertEquals("app/cyvilin/event/kept/" + id, kept.get("path"));
        assertEquals(1, ((Number) ((Map<?, ?>) ((Map<?, ?>) kept.get("data")).get("data")).get("n")).intValue());
        awaitStatus(ConnectionStatus.CONNECTED);
        await(published("app/cyvilin/event/queued/" + id));
        // The kept event left only with the installation save, so the broker never received it.
        assertNull(published("app/cyvilin/event/kept/" + id).get());
    }

    @Test
    public void subscribedEventsArriveUntilUnsubscribed() throws Exception {
        connected("frank");
        Result any = new Result();
        // Three forms of subscription: ride from any publisher, chat only from peer-7, and a
        // sticky subscription to score from any publisher.
        client.subscribeEvent("ride", any);
        Result one = new Result();
        client.subscribeEvent("chat", "peer-7", one);
        Result sticky = new Result();
        client.subscribeEvent("score", true, sticky);
        assertTrue(any.ok() && one.ok() && sticky.ok());

        client.publishEvent("ride", new JSONObject().put("lat", 35));
        PushMessage ride = awaitMessage("ride");
        // The client's own events come back with its installation id as the user.
        assertEquals(id, ride.getUser());
        assertEquals(35, ride.getData().getInt("lat"));
        Broker.deliver("app/cyvilin/event/chat/peer-7", "{\"id\":\"c1\"}");
        // peer-8 is not subscribed, so only c1 arrives on chat.
        Broker.deliver("app/cyvilin/event/chat/peer-8", "{\"id\":\"c2\"}");
        assertEquals("peer-7", awaitMessage("chat").getUser());

        Result off = new Result();
        client.unsubscribeEvent("ride", off);
        assertTrue(off.ok());
        Result offOne = new Result();
        client.unsubscribeEvent("chat", "peer-7", offOne);
        assertTrue(offOne.ok());
        client.publishEvent("ride", new JSONObject());
        Broker.deliver("app/cyvilin/event/chat/peer-7", "{\"id\":\"c3\"}");
        // s1 is delivered last as a marker. Once it has arrived, the ride and chat messages sent
        // after unsubscribing would have arrived too, so both counts stay at 1.
        Broker.deliver("app/cyvilin/event/score/x", "{\"id\":\"s1\"}");
        awaitMessage("score");
        assertEquals(1, count("ride"));
        assertEquals(1, count("chat"));
    }

    @Test
    public void arrivingMessagesAreDedupedShownAndAcknowledged() throws Exception {
        connected("gina");
        // With the delivery topic on, each received message is acknowledged on
        // event/delivery/<message id>.
        client.enableDeliveryTopic();
        String inboxPath = "app/cyvilin/user/gina/default";
        Broker.deliver(inboxPath, "{\"id\":\"m-1\",\"channel\":\"default\",\"body\":\"hello\"}");
        assertEquals("hello", awaitMessage("default").getBody());
        await(published("app/cyvilin/event/delivery/m-1"));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        TestClients.await("notification", () -> !shadowOf(notifications).getAllNotifications().isEmpty());
        // Received ids are also saved in preferences under dataCache, which is what lets them
        // outlive a restart.
        assertTrue(client.getSharedPreferences().getStringSet("dataCache", null).contains("m-1"));

        // The same id is dropped, also after a restart that restores the cache from preferences.
        Broker.deliver(inboxPath, "{\"id\":\"m-1\",\"channel\":\"default\"}");
        // Clearing the static cache and client and then restarting the service forces the cache to
        // be read back from preferences.
        service.destroy();
        PushConnectionManager.dataCache.clear();
        PushConnectionManager.client = null;
        startService();
        Broker.deliver(inboxPath, "{\"id\":\"m-1\",\"channel\":\"default\"}");
        Broker.deliver(inboxPath, "{\"id\":\"m-2\",\"channel\":\"default\"}");
        // Only m-2 is new, so the default channel reaches two messages, with m-2 second.
        TestClients.await("m-2", () -> count("default") == 2);
        assertEquals("m-2", inbox.got.get(1).getId());
        assertTrue(PushConnectionManager.hasReceivedMessage("m-1"));

        client.unregister();
        // Unregistering removes the saved id cache.
        assertNull(client.getSharedPreferences().getStringSet("dataCache", null));
    }

    @Test
    public void lostConnectionsComeBackByAlarmNetworkOrScreen() throws Exception {
        connected("hank");
        client.subscribeEvent("score", true, new Result());
        ShadowAlarmManager.ScheduledAlarm keepAlive = alarm("KEEP_ALIVE");
        // The interval must be positive and below 270000 ms, which is 4.5 minutes.
        assertTrue(keepAlive.interval > 0 && keepAlive.interval < 270000);
        run("KEEP_ALIVE");
        assertTrue(manager.isConnected());

        // After the broker drops the connection, a RECONNECT alarm is scheduled. Running it
        // connects again, and the alarm is then cancelled.
        dropAndAwaitReconnecting();
        TestClients.await("reconnect alarm", () -> alarm("RECONNECT") != null);
        run("RECONNECT");
        awaitStatus(ConnectionStatus.CONNECTED);
        TestClients.await("reconnect alarm cancelled", () -> alarm("RECONNECT") == null);
        // Sticky event subscriptions are made again on every connect.
        Broker.deliver("app/cyvilin/event/score/x", "{\"id\":\"s1\"}");
        awaitMessage("score");

        dropAndAwaitReconnecting();
        // Receivers run on the main looper, so it is idled to handle the broadcast before the
        // wait.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        awaitStatus(ConnectionStatus.CONNECTED);

        // The screen state is tracked. A connection dropped while the screen is off comes back
        // once the screen turns on.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(PushConnectionManager.isScreenOn());
        dropAndAwaitReconnecting();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PushConnectionManager.isScreenOn());
        awaitStatus(ConnectionStatus.CONNECTED);
    }

    @Test
    public void backgroundTimerSuspendsTheConnection() throws Exception {
        connected("ivy");
        // With Play services marked present, stopping the last activity schedules the background
        // timer alarm.
        client.getSharedPreferences().edit().putBoolean("noGCM", false).commit();
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        assertTrue(client.isFocused());
        TestClients.awaitStarted(app, PushService.class, "START");
        activity.pause().stop();
        // The saved intent's action is run directly instead of waiting for the alarm time.
        Intent timer = shadowOf(alarm("BackgroundTimeExceeded").operation).getSavedIntent();
        run(timer.getAction());
        assertEquals(ConnectionStatus.DISCONNECTED, manager.getStatus());
    }

    @Test
    public void anotherUserRegisteredWhileConnectingIsTheOneConnected() throws Exception {
        client.register("alice");
        runRegistration();
        String alice = client.getInstallationId();
        TestClients.awaitStarted(app, PushService.class, "START");
        // A gate on this machine holds alice's connect in progress until bob's re-register disconnects.
        String brokerPort = client.getSharedPreferences().getString("port", null);
        CountDownLatch accepted = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // Port 0 lets the system pick a free port. The backlog is 1, on loopback only.
        try (ServerSocket gate = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            client.getSharedPreferences().edit().putString("port", ":" + gate.getLocalPort()).commit();
            // Accepts alice's socket, opens the real broker connection and signals acceptance. It
            // then holds all bytes until release, and finally copies in both directions on two
            // threads.
            new Thread(() -> {
                try {
                    Socket in = gate.accept();
                    Socket out = new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(brokerPort.substring(1)));
                    accepted.countDown();
                    release.await();
                    new Thread(() -> copy(in, out)).start();
                    copy(out, in);
                } catch (Exception ignored) {
                }
            }).start();
            service = Robolectric.buildService(PushService.class).create();
            manager = PushConnectionManager.getInstance(app);
            run("START");
            assertTrue(accepted.await(10, TimeUnit.SECONDS));

            client.register("bob");
            TestClients.awaitStarted(app, PushService.class, "DISCONNECT");
            run("DISCONNECT");
            // Points the port back at the broker so that bob's later START bypasses the gate.
            client.getSharedPreferences().edit().putString("port", brokerPort).commit();
            release.countDown();
            // Alice's connect completes, but must not stand: it ends as a failed connect.
            awaitStatus(ConnectionStatus.RECONNECTING);
        }
        runRegistration();
        id = client.getInstallationId();
        TestClients.awaitStarted(app, PushService.class, "START");
        run("START");
        awaitStatus(ConnectionStatus.CONNECTED);
        // The broker lists bob's installation and not alice's.
        TestClients.await("bob connected, alice not", () -> connectedClients().contains(id) && !connectedClients().contains(alice));
    }

    // ---------------------------------------------------------------- helpers

    /** Registers through the REST chain, then runs PushService as Android would until connected. */
    private void connected(String user) throws Exception {
        client.register(user);
        runRegistration();
        id = client.getInstallationId();
        // Registration asks Android to start PushService with START. The test waits for that
        // intent, then runs the service itself.
        TestClients.awaitStarted(app, PushService.class, "START");
        startService();
    }

    private void runRegistration() throws Exception {
        TestClients.runRegistration(app, client);
        assertNotNull(client.getInstallationId());
    }

    private void startService() throws Exception {
        service = Robolectric.buildService(PushService.class).create();
        manager = PushConnectionManager.getInstance(app);
        run("START");
        awaitStatus(ConnectionStatus.CONNECTED);
    }

    /**
     * Calls onStartCommand with startId 1 and returns the stickiness it chose.
     */
    private int run(String action) {
        return service.get().onStartCommand(new Intent(app, PushService.class).setAction(action), 0, 1);
    }

    /**
     * Returns whatever the callback stored by the time getStatus returns, or null if it has not
     * been called.
     */
    private ConnectionStatus status() throws InterruptedException {
        ConnectionStatus[] status = new ConnectionStatus[1];
        client.getStatus(new Callback<ConnectionStatus>() {
            public void onSuccess(ConnectionStatus value) {
                status[0] = value;
            }

            public void onFailure(Throwable value) {
            }
        });
        return status[0];
    }

    private void dropAndAwaitReconnecting() throws InterruptedException {
        // The broker closes this installation's connection by its client id.
        Broker.server.disconnectClient(id);
        awaitStatus(ConnectionStatus.RECONNECTING);
    }

    private void awaitStatus(ConnectionStatus status) throws InterruptedException {
        TestClients.await(status.name(), () -> manager.getStatus() == status);
    }

    /**
     * Waits for at least one message on the channel and returns the first one received there.
     */
    private PushMessage awaitMessage(String channel) throws InterruptedException {
        TestClients.await("message on " + channel, () -> count(channel) > 0);
        for (PushMessage msg : inbox.got) {
            if (channel.equals(msg.getChannel())) {
                return msg;
            }
        }
        return null;
    }

    private int count(String channel) {
        int n = 0;
        for (PushMessage msg : inbox.got) {
            n += channel.equals(msg.getChannel()) ? 1 : 0;
        }
        return n;
    }

    /**
     * Scans a copy of the broadcast list on each poll. The last matching intent wins.
     */
    private Intent awaitBroadcast(String topic) throws InterruptedException {
        Intent[] found = new Intent[1];
        TestClients.await("broadcast for " + topic, () -> {
            for (Intent intent : new ArrayList<>(shadowOf(app).getBroadcastIntents())) {
                if (topic.equals(intent.getStringExtra(AdpPushClient.PUSH_MSG_RECEIVED_TOPIC))) {
                    found[0] = intent;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The payload that a client published on topic, or null. */
    private static java.util.function.Supplier<String> published(String topic) {
        // A Supplier, so that await can poll it as new publishes arrive. It returns the first
        // payload seen on the topic.
        return () -> {
            for (String[] msg : Broker.published) {
                if (msg[0].equals(topic)) {
                    return msg[1];
                }
            }
            return null;
        };
    }

    private static String await(java.util.function.Supplier<String> payload) throws InterruptedException {
        TestClients.await("publish", () -> payload.get() != null);
        return payload.get();
    }

    private static List<String> connectedClients() {
        List<String> ids = new ArrayList<>();
        for (ClientDescriptor c : Broker.server.listConnectedClients()) {
            ids.add(c.getClientID());
        }
        return ids;
    }

    /**
     * Closes both sockets when the stream ends or fails, which also ends the copy running in the
     * other direction.
     */
    private static void copy(Socket from, Socket to) {
        try (from; to) {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException ignored) {
        }
    }

    /**
     * Finds a scheduled alarm by the action of its PendingIntent's saved intent, or returns null
     * if none is scheduled.
     */
    private ShadowAlarmManager.ScheduledAlarm alarm(String action) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }
}
