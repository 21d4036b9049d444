/*
 * Converts a live-connection message between JSON text and typed fields. fromJson reads every key
 * with an opt lookup, so a missing or wrongly typed key leaves null, 0 or false instead of
 * failing, and toJson writes the same keys back. Only id, body, channel, user and createdAt can be
 * changed after parsing; the rest are read-only.
 */
package com.lorredex.push;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A message of the live connection. On the wire it is a JSON object whose keys are the field
 * names; data and notification are nested objects.
 */
public class PushMessage {
    private String id;
    private String body;
    private String channel;
    private String user;
    private long createdAt;
    private String trackId;
    private JSONObject data;
    private boolean live;
    private boolean stateful;
    private boolean inApp;
    private long expireAt;
    private long receivedAt;
    private String alertTitle;
    private String alertText;
    private JSONObject notification;

    /**
     * Leaves every field at its default; fromJson fills the fields in directly after calling it.
     */
    public PushMessage() {
    }

    /**
     * Returns null when the text is not a JSON object. Missing keys keep their defaults.
     */
    public static PushMessage fromJson(String json) {
        JSONObject o;
        try {
            o = new JSONObject(json);
        } catch (JSONException | NullPointerException e) {
            return null;
        }
        PushMessage msg = new PushMessage();
        // The null fallback keeps an absent string key null instead of turning it into an empty
        // string.
        msg.id = o.optString("id", null);
        msg.body = o.optString("body", null);
        msg.channel = o.optString("channel", null);
        msg.user = o.optString("user", null);
        // Absent or non-numeric timestamps become 0, which toJson later writes out as 0.
        msg.createdAt = o.optLong("createdAt");
        msg.trackId = o.optString("trackId", null);
        // Null when the key is absent or holds something other than an object, e.g. "data":"x".
        msg.data = o.optJSONObject("data");
        msg.live = o.optBoolean("live");
        msg.stateful = o.optBoolean("stateful");
        msg.inApp = o.optBoolean("inApp");
        msg.expireAt = o.optLong("expireAt");
        msg.receivedAt = o.optLong("receivedAt");
        msg.alertTitle = o.optString("alertTitle", null);
        msg.alertText = o.optString("alertText", null);
        msg.notification = o.optJSONObject("notification");
        return msg;
    }

    /**
     * Null fields are left out.
     */
    public JSONObject toJson() {
        // Because putOpt skips nulls while put always writes, parsing {"id":"a"} and calling
        // toJson gives id plus createdAt 0, live false and the other numbers and booleans at their
        // defaults, but no body or data keys.
        JSONObject o = new JSONObject();
        try {
            o.putOpt("id", id);
            o.putOpt("body", body);
            o.putOpt("channel", channel);
            o.putOpt("user", user);
            o.put("createdAt", createdAt);
            o.putOpt("trackId", trackId);
            o.putOpt("data", data);
            o.put("live", live);
            o.put("stateful", stateful);
            o.put("inApp", inApp);
            o.put("expireAt", expireAt);
            o.put("receivedAt", receivedAt);
            o.putOpt("alertTitle", alertTitle);
            o.putOpt("alertText", alertText);
            o.putOpt("notification", notification);
        } catch (JSONException e) {
            // only non-finite numbers are refused, and every number here is a long
        }
        return o;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    /**
     * createdAt has no getter; the value set here is read back only through toJson.
     */
    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public String getTrackId() {
        return trackId;
    }

    public JSONObject getData() {
        return data;
    }

    public boolean isLive() {
        return live;
    }

    public boolean isStateful() {
        return stateful;
    }

    public boolean isInApp() {
        return inApp;
    }

    public long getExpireAt() {
        return expireAt;
    }

    public long getReceivedAt() {
        return receivedAt;
    }

    public String getAlertTitle() {
        return alertTitle;
    }

    public String getAlertText() {
        return alertText;
    }

    public JSONObject getNotification() {
        return notification;
    }
}
