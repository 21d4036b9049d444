package com.lorredex.push;

import android.content.Intent;

/**
 * Asks the message handlers to notify a push that the client has not received before. canNotify
 * tells whether the user allows the app's notifications; a push already notified (for example by
 * the live connection meanwhile) comes canceled.
 */
public class SendNotificationEvent {
    private final Intent intent;
    private final AdpPushClient client;
    private final boolean canNotify;
    private final boolean canceled;

    /**
     * Both flags are fixed when the event is built; a later change of the notification setting or
     * of hasNotified does not reach an event already posted.
     */
    public SendNotificationEvent(Intent intent, AdpPushClient client, boolean canNotify, boolean canceled) {
        this.intent = intent;
        this.client = client;
        this.canNotify = canNotify;
        this.canceled = canceled;
    }

    public Intent getIntent() {
        return intent;
    }

    public AdpPushClient getClient() {
        return client;
    }

    public boolean isCanNofity() {
        return canNotify;
    }

    public boolean isCanceled() {
        return canceled;
    }
}
