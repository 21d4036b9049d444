package com.lorredex.push;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import de.greenrobot.event.EventBus;

/**
 * The live connection: one MQTT client per application to the stored host and port, with the
 * installation id as client id and the credentials given to init. PushService drives it through
 * its actions; the keep-alive and reconnect alarms come back to PushService as actions too.
 */
public class PushConnectionManager {
    private static final String TAG = "PushConnection";
    /**
     * QoS 1 is at-least-once, so a message can arrive twice; onMessage drops repeated ids through
     * dataCache.
     */
    private static final int QOS = 1;
    // The alarm pings a little later than the MQTT keep-alive but before the broker gives up on
    // the client (one and a half keep-alives).
    private static final int KEEP_ALIVE_SECONDS = 180;
    /**
     * 240000 ms = 240 s, past the 180 s keep-alive and within the broker's 270 s (1.5 × 180).
     */
    private static final long KEEP_ALIVE_INTERVAL = 240000L;
    private static final long RECONNECT_DELAY = 5000L;
    private static final long MAX_RECONNECT_DELAY = 300000L;
    /**
     * Bounds each blocking wait: connect, subscribe, unsubscribe and ping.
     */
    private static final long TIMEOUT = 30000L;

    private static PushConnectionManager instance;
    /** Ids of the messages received so far; saved in the "dataCache" preference. */
    static final Collection<String> dataCache = new BoundedSet<String>(200);
    static ConnectionClient client;
    /**
     * volatile so a write from another thread is seen by isScreenOn without locking.
     */
    static volatile boolean screenOn = true;

    final Context context;
    WifiManager wifiManager;
    AlarmManager alarmManager;
    final EventBus eventBus = EventBus.getDefault();
    DisconnectCallback<Void> disconnectCallback = new DisconnectCallback<>(this);
    NetworkConnectionIntentReceiver networkReceiver;
    ScreenStateReceiver screenStateReceiver;
    String appId;
    private String serverUri;
    private String username;
    private String password;
    private volatile ConnectionStatus status = ConnectionStatus.DISCONNECTED;
    private volatile int reconnectAttempts;
    /** Local-only channels and sticky event subscriptions: not stored, so kept here for every connect. */
    private final Set<String> keptPaths = Collections.synchronizedSet(new HashSet<String>());
    /** Events waiting for the connection: path and data. */
    final List<String[]> pendingEvents = Collections.synchronizedList(new ArrayList<String[]>());

    private PushConnectionManager(Context context) {
        this.context = context;
        initialize();
    }

    /** One manager per application. */
    static synchronized PushConnectionManager getInstance(Context context) {
        // The manager is keyed on the application context so it never holds an activity. A
        // different application context replaces the instance.
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new PushConnectionManager(app);
        }
        return instance;
    }

    static boolean hasReceivedMessage(String messageId) {
        // Same lock as onMessage's add-and-save, so a lookup never sees a half-done update.
        synchronized (dataCache) {
            return dataCache.contains(messageId);
        }
    }

    static boolean isScreenOn() {
        return screenOn;
    }

    /** Reads the app id, the server ("port" is stored with its colon) and the credentials. */
    void initialize() {
        SharedPreferences prefs = getPreferences();
        serverUri = (prefs.getBoolean("useSecure", true) ? "ssl://" : "tcp://") + prefs.getString("host", null) + prefs.getString("port", null);
        username = CryptoUtil.decrypt(prefs.getString("username", null), context);
        password = CryptoUtil.decrypt(prefs.getString("password", null), context);
        appId = CryptoUtil.decrypt(prefs.getString("applicationId", null), context);
    }

    SharedPreferences getPreferences() {
        return PreferenceUtil.getSharedPreferences(context);
    }

    ConnectionStatus getStatus() {
        return status;
    }

    boolean isConnected() {
        return client != null && client.isConnected();
    }

    /** A client that registered while the service runs connects at once. */
    public void onEvent(AppState state) {
        // Repeated REGISTERED posts while connected start nothing. ConnectionClient.connect also
        // returns while a connect runs.
        if (state == AppState.REGISTERED && !isConnected()) {
            connect();
        }
    }

    void connect() {
        // Starts from attempt 0, so a failure here schedules attempt 1 (10 s).
        new ConnectTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
    }

    void reconnect() {
        // Continues the backoff from the attempt stored by scheduleReconnect.
        new ConnectTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, reconnectAttempts);
    }

    /** The network or the screen came back: a lost connection is tried now instead of at its alarm. */
    void reconnectIfLost() {
        // Only RECONNECTING counts: a suspended (DISCONNECTED) connection stays down until START.
        // The alarm is cancelled first so it cannot start a second connect.
        if (status == ConnectionStatus.RECONNECTING && NetworkUtils.isConnected(context)) {
            cancelReconnect();
            reconnect();
        }
    }

    /** Stops the live connection until the next START: no keep-alive, no reconnect, off the bus. */
    void suspend() {
        // Cancelling works only with the same action and request code as scheduleKeepAlive,
        // because PendingIntents are matched on them.
        alarms().cancel(serviceIntent("KEEP_ALIVE"));
        cancelReconnect();
        if (eventBus.isRegistered(this)) {
            eventBus.unregister(this);
        }
        if (client != null) {
            client.disconnectExistingClient();
        }
    }

    void stopNetworkListening() {
        if (networkReceiver != null) {
            networkReceiver.unregister();
            networkReceiver = null;
        }
    }

    void scheduleKeepAlive() {
        // The WAKEUP alarm wakes the device so the ping runs while it sleeps. The system may still
        // defer repeating alarms.
        alarms().setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + KEEP_ALIVE_INTERVAL,
                KEEP_ALIVE_INTERVAL, serviceIntent("KEEP_ALIVE"));
    }

    /** Each failed attempt doubles the delay, up to five minutes. */
    private void scheduleReconnect(int attempt) {
        // Stored so the RECONNECT alarm's reconnect() continues from this attempt.
        reconnectAttempts = attempt;
        status = ConnectionStatus.RECONNECTING;
        // Attempt 0 waits 5 s, 1 waits 10 s, 2 waits 20 s, … and 5 waits 160 s. From 6 the shift
        // stops at 320 s, which is capped to 300 s; capping the shift also keeps it from
        // overflowing for large counts.
        long delay = Math.min(MAX_RECONNECT_DELAY, RECONNECT_DELAY << Math.min(attempt, 6));
        // set() replaces an earlier RECONNECT alarm, since the PendingIntent matches.
        alarms().set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay, serviceIntent("RECONNECT"));
    }

    void cancelReconnect() {
        alarms().cancel(serviceIntent("RECONNECT"));
    }

    private AlarmManager alarms() {
        if (alarmManager == null) {
            alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        }
        return alarmManager;
    }

    private PendingIntent serviceIntent(String action) {
        Intent intent = new Intent(context, PushService.class);
        intent.setAction(action);
        // Request code 0 and the action alone tell the intents apart, so each action has exactly
        // one alarm.
        return PendingIntent.getService(context, 0, intent, 0);
    }

    String buildEventPath(String event, String subscriber) {
        // For example, appId "a", event "like" and subscriber "s" give app/a/event/like/s.
        return "app/" + appId + "/event/" + event + "/" + subscriber;
    }

    String buildUnsubscribePath(String topic) {
        return buildChannelPath(topic);
    }

    /** "private/x" is channel x of the user's inbox; "public/x" and "x" are the public channel x. */
    private String buildChannelPath(String topic) {
        if (topic.startsWith("private/")) {
            // For example, "private/news" becomes app/<appId>/user/<userId>/news.
            return buildUserPath(AdpPushClient.get(context).getUserId(), topic.substring("private/".length()));
        }
        // Both "public/news" and "news" become app/<appId>/public/news.
        return "app/" + appId + "/public/" + (topic.startsWith("public/") ? topic.substring("public/".length()) : topic);
    }

    private String buildUserPath(String user, String channel) {
        return "app/" + appId + "/user/" + user + "/" + channel;
    }

    /** A message with a user goes to that user's inbox, one without to the public channel. */
    void publish(PushMessage msg, Callback callback) {
        // The channel is used as it stands here; private/ and public/ prefixes are not
        // interpreted.
        String path = msg.getUser() != null ? buildUserPath(msg.getUser(), msg.getChannel())
                : "app/" + appId + "/public/" + msg.getChannel();
        try {
            mqtt().publish(path, msg.toJson().toString().getBytes(StandardCharsets.UTF_8), QOS, false, null,
                    new CallbackListener(callback, msg));
        } catch (MqttException e) {
            callback.onFailure(e);
        }
    }

    /**
     * Offline, an event for the fallback is kept for the next installation save; any other event
     * waits for the connection. An event that need not go now waits for the next one that does.
     */
    void send(String path, String data, boolean sendNow, boolean sendToFallback, PublishHandler handler) {
        // Offline fallback events skip pendingEvents, so they are not also published on reconnect.
        if (sendToFallback && !isConnected()) {
            EventFallbackManager.getInstance(context).addEvent(path, data);
            return;
        }
        // Queued even when online, so an event with sendNow false goes out with the next flush.
        pendingEvents.add(new String[]{path, data});
        if (sendNow) {
            flushPending(handler);
        }
    }

    private void flushPending(PublishHandler handler) {
        // Offline, everything stays queued; a successful connect flushes after subscribing.
        if (!isConnected()) {
            return;
        }
        String[][] events;
        // Copying and clearing under one lock means events added meanwhile wait for the next
        // flush, and none is published twice.
        synchronized (pendingEvents) {
            events = pendingEvents.toArray(new String[0][]);
            pendingEvents.clear();
        }
        for (String[] event : events) {
            try {
                // The event array is the token's user context, so PublishHandler can queue it
                // again when the publish fails later.
                mqtt().publish(event[0], event[1].getBytes(StandardCharsets.UTF_8), QOS, false, event, handler);
            } catch (MqttException e) {
                // A refused publish goes back to the end of the queue, so the order of events can
                // change.
                pendingEvents.add(event);
            }
        }
    }

    void subscribeChannel(String topic, boolean localOnly, Callback callback) {
        subscribe(buildChannelPath(topic), localOnly, topic, callback);
    }

    void subscribeEvent(String eventName, String subscriber, boolean sticky, Callback callback) {
        subscribe(buildEventPath(eventName, subscriber), sticky, eventName, callback);
    }

    private void subscribe(String path, boolean keep, Object name, Callback callback) {
        try {
            MqttAsyncClient mqtt = mqtt();
            // Offline, mqtt() throws before the path is kept, so a refused subscribe is not
            // replayed on connect.
            if (keep) {
                keptPaths.add(path);
            }
            mqtt.subscribe(path, QOS, null, new CallbackListener(callback, name));
        } catch (MqttException e) {
            callback.onFailure(e);
        }
    }

    /** Blocks until the broker confirms, so the unsubscribe tasks call it off the main thread. */
    void unsubscribe(String path) throws MqttException {
        // Removed first, so the path is not subscribed again at the next connect even if this
        // unsubscribe fails.
        keptPaths.remove(path);
        mqtt().unsubscribe(path).waitForCompletion(TIMEOUT);
    }

    private MqttAsyncClient mqtt() throws MqttException {
        MqttAsyncClient mqtt = client == null ? null : client.mqtt;
        // Throwing instead of returning null sends every caller down its MqttException path.
        if (mqtt == null || !mqtt.isConnected()) {
            throw new MqttException(MqttException.REASON_CODE_CLIENT_NOT_CONNECTED);
        }
        return mqtt;
    }

    /** The inbox and the stored channels (which include the inbox's "default"), then the kept paths. */
    private String[] subscriptionPaths() {
        Set<String> paths = new HashSet<String>(keptPaths);
        // The set drops duplicates, such as the inbox's default also listed among the stored
        // channels.
        paths.add(buildChannelPath("private/default"));
        for (String topic : AdpPushClient.get(context).getSubscriptions()) {
            paths.add(buildChannelPath(topic));
        }
        return paths.toArray(new String[paths.size()]);
    }

    /**
     * A message whose id was already received is dropped. An event arrives as a message whose
     * channel is the event name and whose user is the sender; it is not shown or acknowledged.
     */
    void onMessage(String topic, String payload) {
        PushMessage msg = PushMessage.fromJson(payload);
        if (msg == null) {
            Log.w(TAG, "Dropped a message that is not JSON on " + topic);
            return;
        }
        String eventPrefix = "app/" + appId + "/event/";
        boolean event = topic.startsWith(eventPrefix);
        if (event) {
            // For example, topic app/a/event/like/s gives channel "like" and user "s". Without a
            // subscriber part the user is null.
            String[] parts = topic.substring(eventPrefix.length()).split("/");
            msg.setChannel(parts[0]);
            msg.setUser(parts.length > 1 ? parts[1] : null);
        }
        // A message without an id is never checked for duplicates.
        if (msg.getId() != null) {
            synchronized (dataCache) {
                if (!dataCache.add(msg.getId())) {
                    return;
                }
                // Saved inside the lock so the stored copy matches the cache; apply() writes in
                // the background.
                getPreferences().edit().putStringSet("dataCache", new HashSet<String>(dataCache)).apply();
            }
        }
        // Events are posted and broadcast too; only the notification and the delivery report are
        // skipped for them.
        eventBus.post(msg);
        Intent intent = new Intent(AdpPushClient.PUSH_MSG_RECEIVED_INTENT);
        // The package limits the broadcast to this app.
        intent.setPackage(context.getPackageName());
        intent.putExtra(AdpPushClient.PUSH_MSG_RECEIVED_TOPIC, topic);
        intent.putExtra(AdpPushClient.PUSH_MSG_RECEIVED_MSG, msg.getBody());
        context.sendBroadcast(intent);
        if (event) {
            return;
        }
        AdpPushClient push = AdpPushClient.get(context);
        if (!push.isFocused()) {
            push.notifyNewMessage(msg);
        }
        if (push.deliveryTopicEnabled() && msg.getId() != null) {
            push.publishMessageEvent("delivery", msg.getId());
        }
    }

    private static void close(MqttAsyncClient mqtt) {
        if (mqtt == null) {
            return;
        }
        try {
            if (mqtt.isConnected()) {
                // Waits no time for in-flight work and at most 1 s for the disconnect.
                mqtt.disconnectForcibly(0, 1000);
            }
        } catch (MqttException ignored) {
        }
        // Runs even when the disconnect threw, so the client is always closed.
        try {
            mqtt.close(true);
        } catch (MqttException ignored) {
        }
    }

    /** Passes the outcome of a publish or subscribe on to the caller's callback. */
    private static class CallbackListener implements IMqttActionListener {
        private final Callback callback;
        private final Object value;

        CallbackListener(Callback callback, Object value) {
            this.callback = callback;
            this.value = value;
        }

        @Override
        public void onSuccess(IMqttToken token) {
            callback.onSuccess(value);
        }

        @Override
        public void onFailure(IMqttToken token, Throwable e) {
            callback.onFailure(e);
        }
    }

    /** Follows a connection that ended: on purpose (onSuccess) or lost (onFailure, tried again later). */
    class DisconnectCallback<T> implements Callback<T> {
        private final PushConnectionManager manager;

        DisconnectCallback(PushConnectionManager manager) {
            this.manager = manager;
        }

        @Override
        public void onSuccess(T value) {
            manager.status = ConnectionStatus.DISCONNECTED;
        }

        @Override
        public void onFailure(Throwable cause) {
            Log.w(TAG, "Connection lost", cause);
            // A lost connection starts the backoff afresh: the first retry comes after 5 s.
            manager.scheduleReconnect(0);
        }
    }

    /** The connection client: holds the MQTT client and receives its callbacks. */
    class ConnectionClient implements MqttCallback {
        private volatile MqttAsyncClient mqtt;
        private boolean connecting;
        private boolean dropped;

        synchronized boolean isConnecting() {
            return connecting;
        }

        boolean isConnected() {
            // A local copy, since another thread may swap or clear mqtt.
            MqttAsyncClient m = mqtt;
            return m != null && m.isConnected();
        }

        /**
         * Connects and subscribes, blocking. Does nothing before the installation has an id or
         * while another connect runs.
         */
        void connect() throws MqttException {
            String installationId = AdpPushClient.get(context).getInstallationId();
            synchronized (this) {
                // The id is read outside the lock; the lock guards only the connecting and dropped
                // flags.
                if (installationId == null || connecting || isConnected()) {
                    return;
                }
                connecting = true;
                dropped = false;
            }
            try {
                status = ConnectionStatus.CONNECTING;
                // Preferences are read again so a changed host or changed credentials apply to
                // this connect.
                initialize();
                close(mqtt);
                // With memory persistence, in-flight state does not outlive the process.
                MqttAsyncClient m = new MqttAsyncClient(serverUri, installationId, new MemoryPersistence());
                m.setCallback(this);
                mqtt = m;
                MqttConnectOptions options = new MqttConnectOptions();
                options.setUserName(username);
                options.setPassword(password.toCharArray());
                options.setKeepAliveInterval(KEEP_ALIVE_SECONDS);
                options.setMaxInflight(100);
                try {
                    m.connect(options).waitForCompletion(TIMEOUT);
                    // Every path is subscribed on each connect, since Paho's default clean session
                    // keeps no subscriptions.
                    String[] paths = subscriptionPaths();
                    int[] qos = new int[paths.length];
                    Arrays.fill(qos, QOS);
                    m.subscribe(paths, qos).waitForCompletion(TIMEOUT);
                    synchronized (this) {
                        // Told to disconnect while it connected: this connection must not stand.
                        if (dropped) {
                            throw new MqttException(MqttException.REASON_CODE_CLIENT_DISCONNECTING);
                        }
                        // connecting is cleared in the same lock as the dropped check. A
                        // disconnect therefore either marks this connect as dropped or finds it
                        // done and closes the client.
                        connecting = false;
                        status = ConnectionStatus.CONNECTED;
                    }
                } catch (MqttException e) {
                    close(m);
                    throw e;
                }
            } finally {
                synchronized (this) {
                    // Cleared on failure too, so a later connect is not blocked.
                    connecting = false;
                }
            }
            // Runs only after success: the backoff resets and the keep-alive replaces the
            // reconnect alarm.
            reconnectAttempts = 0;
            cancelReconnect();
            scheduleKeepAlive();
            // Waiting events go out only once subscriptions are in place.
            flushPending(new PublishHandler(PushConnectionManager.this));
        }

        void disconnectExistingClient() {
            MqttAsyncClient m = null;
            synchronized (this) {
                // Paho refuses to close a client while it connects: that connect closes it itself.
                dropped = connecting;
                if (!connecting) {
                    m = mqtt;
                    // Cleared inside the lock, so isConnected and ping see null from now on.
                    mqtt = null;
                }
            }
            close(m);
            // Status becomes DISCONNECTED even while a connect still runs.
            disconnectCallback.onSuccess(null);
        }

        /** Pings when the connection was idle for a keep-alive; a ping that fails counts as a lost connection. */
        void ping() {
            MqttAsyncClient m = mqtt;
            if (m == null) {
                return;
            }
            try {
                // A null token means no ping was due.
                IMqttToken token = m.checkPing(null, null);
                if (token != null) {
                    token.waitForCompletion(TIMEOUT);
                }
            } catch (MqttException e) {
                // Cleared before closing so no other call uses the failed client. connectionLost
                // then schedules a retry.
                mqtt = null;
                close(m);
                connectionLost(e);
            }
        }

        @Override
        public void connectionLost(Throwable cause) {
            disconnectCallback.onFailure(cause);
        }

        @Override
        public void messageArrived(String topic, MqttMessage message) {
            // An exception thrown here would make the MQTT client drop the connection.
            try {
                onMessage(topic, new String(message.getPayload(), StandardCharsets.UTF_8));
            } catch (RuntimeException e) {
                Log.e(TAG, "Cannot handle the message on " + topic, e);
            }
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
        }
    }

    /** Connects off the main thread; a failed attempt is tried again by alarm, each time later. */
    class ConnectTask extends AsyncTask<Integer, Void, Void> {
        @Override
        protected Void doInBackground(Integer... attempt) {
            if (!NetworkUtils.isConnected(context)) {
                // The network receiver tries again when the network is back.
                status = ConnectionStatus.RECONNECTING;
                return null;
            }
            try {
                client.connect();
            } catch (MqttException e) {
                Log.w(TAG, "Connecting failed", e);
                // Each failure pushes the next attempt one step further out.
                scheduleReconnect(attempt[0] + 1);
            }
            return null;
        }
    }

    class KeepAliveTask extends AsyncTask<Integer, Void, Void> {
        @Override
        protected Void doInBackground(Integer... params) {
            client.ping();
            return null;
        }
    }
}
