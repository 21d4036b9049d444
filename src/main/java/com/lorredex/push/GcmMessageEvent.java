package com.lorredex.push;

import android.content.Intent;

/**
 * A GCM or FCM push handed to the client, carried as an Intent whose extras are the payload.
 */
public class GcmMessageEvent {
    private final Intent intent;

    public GcmMessageEvent(Intent intent) {
        this.intent = intent;
    }

    /**
     * The same Intent, not a copy, so changes to its extras are shared.
     */
    public Intent getIntent() {
        return intent;
    }
}
