/*
 * Carries one notification's id, text, extras and routing fields. The extras and map constructors
 * read tracking fields from the payload, while the message constructor takes them from the
 * PushMessage. Setters let later code change the track id, topic, sound and alert flag.
 */
package com.lorredex.push;

import android.os.Bundle;

import java.util.Map;

/**
 * A notification to show: either a push payload (GCM bundle or FCM data, kept as extras) or a
 * message of the live connection. Built from extras, the track id and topic come from the
 * payload's "trackId" and "collapse_key", and a "push" value of "false" makes it silent.
 */
public class ChabokNotification {
    private final String id;
    private final String text;
    private final Bundle extras;
    private PushMessage message;
    private String trackId;
    private String topicName;
    private String sound;
    private boolean alert = true;

    public ChabokNotification(String id, String title, String text, int badge, Bundle extras) {
        this.id = id;
        this.text = text;
        this.extras = extras;
        if (extras != null) {
            trackId = extras.getString("trackId");
            topicName = extras.getString("collapse_key");
            // Matched case-insensitively, so "FALSE" is silent too; a missing "push" key compares
            // as null and keeps the alert on.
            alert = !"false".equalsIgnoreCase(extras.getString("push"));
        }
    }

    /**
     * The map's entries become string extras, so the same keys are read as for a GCM bundle; a
     * null map leaves extras null.
     */
    public ChabokNotification(String id, String title, String text, int badge, Map<String, String> data) {
        this(id, title, text, badge, toBundle(data));
    }

    public ChabokNotification(PushMessage msg, int badge) {
        // The shown text is the alert text, or the body when the alert text is null or only
        // whitespace: alert "  " with body "Hi" shows "Hi". The null bundle skips the extras
        // lookups, so alert stays true.
        this(msg.getId(), msg.getAlertTitle(), msg.getAlertText() == null || msg.getAlertText().trim().isEmpty() ? msg.getBody() : msg.getAlertText(), badge, (Bundle) null);
        this.message = msg;
        // With no extras, these two lines are the only source of track id and topic for live
        // messages.
        this.trackId = msg.getTrackId();
        this.topicName = msg.getChannel();
    }

    private static Bundle toBundle(Map<String, String> data) {
        if (data == null) return null;
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> entry : data.entrySet())
            bundle.putString(entry.getKey(), entry.getValue());
        return bundle;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public Bundle getExtras() {
        return extras;
    }

    public PushMessage getMessage() {
        return message;
    }

    public String getTrackId() {
        return trackId;
    }

    public void setTrackId(String trackId) {
        this.trackId = trackId;
    }

    public String getTopicName() {
        return topicName;
    }

    public void setTopicName(String topicName) {
        this.topicName = topicName;
    }

    public String getSound() {
        return sound;
    }

    public void setSound(String sound) {
        this.sound = sound;
    }

    public boolean isAlert() {
        return alert;
    }

    public void setAlert(boolean alert) {
        this.alert = alert;
    }
}
