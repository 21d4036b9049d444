/*
 * Android service that hosts the push connection by driving the shared PushConnectionManager
 * singleton. onCreate prepares the manager: system services, cached data from preferences, event
 * bus registration, network and screen receivers, the connection client and the keep-alive
 * schedule. Each start intent names an action, sent through performAction, and onStartCommand maps
 * it to a manager call; an intent with no action connects. Task removal, low memory and
 * destruction suspend the manager.
 */
package com.lorredex.push;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.IBinder;

import java.util.Set;

public class PushService extends Service {

    private static final String SERVICE_CLASS_NAME = "com.lorredex.push.PushService";

    /**
     * Builds an explicit intent carrying the action and starts the service with it; the action
     * must match one of the case labels in onStartCommand, or only the stickiness check runs.
     */
    public static void performAction(Context context, String action) {
        Intent i = new Intent(context, PushService.class);
        i.setAction(action);
        context.startService(i);
    }

    /**
     * Scans running services for one whose class name equals SERVICE_CLASS_NAME, so that constant
     * must track this class's package and name or it will stop matching.
     */
    public static boolean isRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (SERVICE_CLASS_NAME.equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        PushConnectionManager pushConnectionManager = PushConnectionManager.getInstance(this);

        ///////////////////////////////////////////////////////////////////////////////////////
        // prepare service
        ///////////////////////////////////////////////////////////////////////////////////////
        pushConnectionManager.initialize();
        pushConnectionManager.wifiManager = (WifiManager) pushConnectionManager.context.getSystemService(Context.WIFI_SERVICE);
        pushConnectionManager.alarmManager = (AlarmManager) pushConnectionManager.context.getSystemService(ALARM_SERVICE);
        // Stops network listening and cancels a pending reconnect before fresh receivers and the
        // keep-alive are set up below.
        pushConnectionManager.stopNetworkListening();
        pushConnectionManager.cancelReconnect();

        // Restores strings saved under the dataCache preference key into the static cache; when no
        // set is saved, the cache is left as it is.
        Set<String> msgs = pushConnectionManager.getPreferences().getStringSet("dataCache", null);
        if (msgs != null) {
            PushConnectionManager.dataCache.addAll(msgs);
        }

        pushConnectionManager.eventBus.register(pushConnectionManager);
        pushConnectionManager.disconnectCallback = pushConnectionManager.new DisconnectCallback<>(pushConnectionManager);

        // Built only once, because the receiver's constructor registers itself and a second
        // instance would add a second registration.
        if (pushConnectionManager.networkReceiver == null) {
            pushConnectionManager.networkReceiver = new NetworkConnectionIntentReceiver(pushConnectionManager.context, new ConnectivityChangeListener(pushConnectionManager));
        }

        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // Unlike the network receiver, the screen receiver is created and registered on every
        // onCreate.
        pushConnectionManager.screenStateReceiver = new ScreenStateReceiver(pushConnectionManager);
        pushConnectionManager.context.registerReceiver(pushConnectionManager.screenStateReceiver, filter);

        // The static client outlives service instances within the process, so it is created only
        // when none exists.
        if (PushConnectionManager.client == null) {
            PushConnectionManager.client = pushConnectionManager.new ConnectionClient();
        }

        pushConnectionManager.scheduleKeepAlive();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startid) {
        if (intent != null && intent.getAction() != null) {

            new StringBuilder("PushService action ").append(intent.getAction()).append(", foreground:").append(AdpPushClient.get(getApplicationContext()).isForeground())
                    .append(", screenOn:").append(PushConnectionManager.isScreenOn());
            switch (intent.getAction()) {
                case "START":
                    PushConnectionManager manager = PushConnectionManager.getInstance(this);
                    manager.connect();
                    break;
                case "RESTART":
                    manager = PushConnectionManager.getInstance(this);
                    // Restart connection immediately if network is connected
                    if (NetworkUtils.isConnected(manager.context)) {
                        // Disconnect a client that is still connecting or connected, then try again
                        if (PushConnectionManager.client != null && (PushConnectionManager.client.isConnecting() || PushConnectionManager.client.isConnected())) {
                            PushConnectionManager.client.disconnectExistingClient();
                        }
                        // Connects on a pool thread with argument 0 to keep the main thread free;
                        // when the network is down, RESTART does nothing.
                        manager.new ConnectTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
                    }
                    break;
                case "RECONNECT":
                    manager = PushConnectionManager.getInstance(this);
                    manager.reconnect();
                    break;
                case "DISCONNECT":
                    manager = PushConnectionManager.getInstance(this);
                    manager.cancelReconnect();
                    manager.stopNetworkListening();
                    if (PushConnectionManager.client != null) {
                        PushConnectionManager.client.disconnectExistingClient();
                    }
                    break;
                case "KEEP_ALIVE":
                    manager = PushConnectionManager.getInstance(this);
                    // A keep-alive is sent only while the client reports a live connection;
                    // otherwise this tick is dropped.
                    if (PushConnectionManager.client.isConnected()) {
                        manager.new KeepAliveTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
                    }
                    break;
                case "BackgroundTimeExceeded":
                    manager = PushConnectionManager.getInstance(this);
                    manager.suspend();
                    break;
            }
        } else {
            // A null intent, as Android delivers when it recreates a sticky service, or an intent
            // with no action, is treated as a plain connect.
            PushConnectionManager.getInstance(this).connect();
        }

        // START_STICKY asks the system to recreate the service after it is killed, with a null
        // intent that the branch above turns into a connect; START_NOT_STICKY lets it stay
        // stopped.
        if (AdpPushClient.get(getApplicationContext()).shouldBeSticky()) {
            return START_STICKY;
        } else {
            return START_NOT_STICKY;
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Swiping the app's task away suspends the connection and dismisses the client before the
        // framework call.
        PushConnectionManager.getInstance(this).suspend();
        AdpPushClient.get(getApplicationContext()).dismiss();
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        PushConnectionManager.getInstance(this).suspend();
        AdpPushClient.get(getApplicationContext()).dismiss();
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    @Override
    public void onDestroy() {
        // Suspends here too, so the manager is not left connected once the service is gone.
        PushConnectionManager.getInstance(this).suspend();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
