package com.lorredex.push;

import org.json.JSONObject;

/**
 * A notification shown, tapped or dismissed, with its event data (msgId, trackId, actionType...).
 */
public class NotificationStatusEvent {
    public final JSONObject payload;
    /**
     * Not final, unlike payload: a receiver can change the status on the same event object.
     */
    public NotificationStatus status;

    public NotificationStatusEvent(JSONObject payload, NotificationStatus status) {
        this.payload = payload;
        this.status = status;
    }
}
