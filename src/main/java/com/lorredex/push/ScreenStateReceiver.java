package com.lorredex.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Keeps whether the screen is on; when it turns on, a lost live connection is tried again at once.
 */
class ScreenStateReceiver extends BroadcastReceiver {
    private final PushConnectionManager manager;

    ScreenStateReceiver(PushConnectionManager manager) {
        this.manager = manager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action, such as SCREEN_OFF, sets it false. The field is static, so every
        // manager shares one value.
        PushConnectionManager.screenOn = Intent.ACTION_SCREEN_ON.equals(intent.getAction());
        if (PushConnectionManager.screenOn) {
            // Reconnects only when the screen turns on, never when it turns off.
            manager.reconnectIfLost();
        }
    }
}
