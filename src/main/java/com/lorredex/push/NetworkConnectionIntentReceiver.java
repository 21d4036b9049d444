/*
 * Forwards connectivity-change broadcasts to a listener while holding a partial wake lock. The
 * constructor registers the receiver at once, so each instance is live as soon as it is built.
 * Delivery stops only through unregister on that same instance, which uses the context given at
 * construction.
 */
package com.lorredex.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.PowerManager;

public class NetworkConnectionIntentReceiver extends BroadcastReceiver {
    private NetworkChangeListener listener;
    private Context context;

    public NetworkConnectionIntentReceiver(Context context, NetworkChangeListener listener) {
        super();
        this.listener = listener;
        this.context = context;
        context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Get the WakeLock
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The partial wake lock keeps the CPU running while the listener handles the change.
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BROKER");
        wakeLock.acquire();
        listener.onChange(context, intent);
        wakeLock.release();
    }

    public void unregister() {
        context.unregisterReceiver(this);
    }
}
