package com.lorredex.push;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;

/**
 * Follows an event publish; an event that did not go out waits for the next connection.
 */
class PublishHandler implements IMqttActionListener {
    private final PushConnectionManager manager;

    PublishHandler(PushConnectionManager manager) {
        this.manager = manager;
    }

    @Override
    public void onSuccess(IMqttToken token) {
    }

    @Override
    public void onFailure(IMqttToken token, Throwable e) {
        // The user context is the {path, data} array flushPending passed to publish, so the same
        // event is queued again unchanged.
        manager.pendingEvents.add((String[]) token.getUserContext());
    }
}
