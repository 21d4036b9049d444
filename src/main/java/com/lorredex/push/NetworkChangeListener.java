package com.lorredex.push;

import android.content.Context;
import android.content.Intent;

/**
 * Told by NetworkConnectionIntentReceiver about every connectivity broadcast.
 */
public interface NetworkChangeListener {
    /**
     * Called for every connectivity broadcast, whatever the new state is.
     */
    void onChange(Context context, Intent intent);
}
