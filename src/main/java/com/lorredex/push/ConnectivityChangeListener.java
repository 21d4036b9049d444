package com.lorredex.push;

import android.content.Context;
import android.content.Intent;

/**
 * When the network comes back, a lost live connection is tried again at once.
 */
class ConnectivityChangeListener implements NetworkChangeListener {
    private final PushConnectionManager manager;

    ConnectivityChangeListener(PushConnectionManager manager) {
        this.manager = manager;
    }

    @Override
    public void onChange(Context context, Intent intent) {
        // Any change triggers this, even a network going down; the intent is not read.
        manager.reconnectIfLost();
    }
}
