package com.lorredex.push;

import org.json.JSONObject;

/**
 * A track call made before the installation had an id; it goes out on the track path once
 * REGISTERED.
 */
public class TrackListener extends ListenerRegistration {

    TrackListener(AdpPushClient client, String trackerName, JSONObject json) {
        // Every tracker gets the same type and flag pair; only the name and JSON differ.
        super(client, EventType.track, trackerName, json, true, false);
    }
}
