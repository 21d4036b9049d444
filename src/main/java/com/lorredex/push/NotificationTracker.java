package com.lorredex.push;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.UUID;

/**
 * Keeps notification events (shown, opened, dismissed, action taken) and sends them as one
 * client event. A forced flush sends whatever is kept; otherwise they wait for a full batch.
 */
public class NotificationTracker {
    static final int BATCH_SIZE = 10;
    private static JSONArray events = new JSONArray();

    public static synchronized void track(JSONObject event) {
        events.put(event);
    }

    /**
     * Kept events stay kept while no client is initialized.
     */
    public static void flush(boolean force) {
        JSONArray batch;
        synchronized (NotificationTracker.class) {
            // While the SDK is disabled, events stay kept.
            if (events.length() == 0 || (!force && events.length() < BATCH_SIZE) || AdpPushClient.isDisabledSdk())
                return;
            // The array is swapped under the lock, so track() can go on while the batch is
            // published outside it. Events tracked meanwhile go to the next batch.
            batch = events;
            events = new JSONArray();
        }
        AdpPushClient.get().publishClientEvents(UUID.randomUUID().toString(), batch);
    }
}
