package com.lorredex.push;

import org.json.JSONObject;

/**
 * A deep link opened by the app, or a tap or dismiss of a notification, with its event data.
 */
public class DeepLinkEvent {
    public final JSONObject payload;
    /**
     * Not final, unlike payload, so the status can be changed later.
     */
    public AppEvent status;

    public DeepLinkEvent(JSONObject payload, AppEvent status) {
        this.payload = payload;
        this.status = status;
    }
}
