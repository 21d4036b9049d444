package com.lorredex.push;

import org.json.JSONObject;

/**
 * Client events published before the installation had an id; they go out as the "clientEvent"
 * event once REGISTERED.
 */
public class ClientEventListener extends ListenerRegistration {

    ClientEventListener(AdpPushClient client, JSONObject json) {
        // Goes out as the "event" kind named "clientEvent", not as a track.
        super(client, EventType.event, "clientEvent", json, true, false);
    }
}
