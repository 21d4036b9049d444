package com.lorredex.push;

import org.json.JSONObject;

/**
 * An event published before the installation had an id: it waits on the event bus until the
 * client is REGISTERED, then goes out and the registration ends.
 */
public class ListenerRegistration {
    private final AdpPushClient client;
    private final EventType type;
    private final String name;
    private final JSONObject json;
    private final boolean sendNow;
    private final boolean sendToFallback;

    /**
     * Without a type, the event goes out as EventType.event.
     */
    ListenerRegistration(AdpPushClient client, String name, JSONObject json, boolean sendNow, boolean sendToFallback) {
        this(client, EventType.event, name, json, sendNow, sendToFallback);
    }

    ListenerRegistration(AdpPushClient client, EventType type, String name, JSONObject json, boolean sendNow,
                         boolean sendToFallback) {
        this.client = client;
        this.type = type;
        this.name = name;
        this.json = json;
        this.sendNow = sendNow;
        this.sendToFallback = sendToFallback;
    }

    public void onEvent(AppState state) {
        // Any other state is ignored, and the registration stays on the bus.
        if (state != AppState.REGISTERED) {
            return;
        }
        // Unregistering before emitting makes this one-shot: a later REGISTERED post finds no
        // registration, so the event is not sent twice.
        client.eventBus.unregister(this);
        client.emit(type, name, client.getInstallationId(), json, sendNow, sendToFallback);
    }
}
