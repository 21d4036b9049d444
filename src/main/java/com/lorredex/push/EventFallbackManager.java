package com.lorredex.push;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the events that could not go out on the live connection, in the "offlineCache"
 * preference, until the next installation save carries them to the server.
 */
class EventFallbackManager {
    private static final String KEY = "offlineCache";
    private static EventFallbackManager instance;
    private final Context context;

    private EventFallbackManager(Context context) {
        this.context = context;
    }

    /** One manager per application. */
    static synchronized EventFallbackManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        // A different application context gets a new manager; kept events live in the preferences,
        // so none are lost.
        if (instance == null || instance.context != app) {
            instance = new EventFallbackManager(app);
        }
        return instance;
    }

    /** Data that is a JSON object is kept as one, other data as text. */
    synchronized void addEvent(String path, String data) {
        // Read, append and write all happen under the lock, so two calls cannot drop each other's
        // event.
        JSONArray events = load();
        JSONObject event = new JSONObject();
        try {
            event.put("path", path);
            try {
                // Text that parses as a JSON object is kept as an object; arrays and plain text
                // stay strings.
                event.put("data", new JSONObject(data));
            } catch (JSONException notAnObject) {
                event.put("data", data);
            }
        } catch (JSONException ignored) {
            // only non-finite numbers are refused
        }
        events.put(event);
        prefs().edit().putString(KEY, events.toString()).apply();
    }

    /** Hands over the kept events and forgets them; null when there are none. */
    synchronized JSONArray getReadyToSendEventData() {
        JSONArray events = load();
        // Cleared at handover, so the caller holds the only copy from here on.
        prefs().edit().remove(KEY).apply();
        return events.length() == 0 ? null : events;
    }

    private JSONArray load() {
        try {
            // Unreadable stored text counts as empty and is overwritten by the next write.
            return new JSONArray(prefs().getString(KEY, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    private SharedPreferences prefs() {
        return PreferenceUtil.getSharedPreferences(context);
    }
}
