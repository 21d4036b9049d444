/*
 * Decides, after the already-received check, whether a push goes on to the message handlers: only
 * a result of Boolean.TRUE stops it; otherwise a SendNotificationEvent is posted through owner.
 */
package com.lorredex.push;

import android.content.Intent;
import android.util.Log;

/**
 * Receives whether a GCM/FCM push was already received; a new one is posted as a
 * SendNotificationEvent for the message handlers.
 */
class ReceivedMessageCallback implements Callback<Object> {
    private final AdpPushClient owner;
    private final AdpPushClient client;
    private final GcmMessageEvent event;

    ReceivedMessageCallback(AdpPushClient owner, AdpPushClient client, GcmMessageEvent event) {
        this.owner = owner;
        this.client = client;
        this.event = event;
    }

    @Override
    public void onSuccess(Object received) {
        // Null or any non-Boolean result counts as not received.
        if (Boolean.TRUE.equals(received))
            return;
        Intent intent = event.getIntent();
        String messageId = intent.getStringExtra("messageId");
        // Without a messageId extra the event is never canceled.
        boolean notified = messageId != null && AdpPushClient.hasNotified(messageId);
        owner.notify(new SendNotificationEvent(intent, client, client.isEnabledPushNotification(), notified));
    }

    @Override
    public void onFailure(Throwable reason) {
        // A failed check only logs, so no notification event is posted for this push.
        Log.e(AdpPushClient.TAG, "Cannot check the received message", reason);
    }
}
