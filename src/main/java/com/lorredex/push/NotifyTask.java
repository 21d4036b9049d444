package com.lorredex.push;

import android.os.AsyncTask;

/**
 * Shows a notification for a live-connection message off the main thread; a tap opens
 * activityClass.
 */
class NotifyTask extends AsyncTask<Void, Void, Void> {
    private final AdpPushClient client;
    private final Class<?> activityClass;
    private final PushMessage msg;

    NotifyTask(AdpPushClient client, Class<?> activityClass, PushMessage msg) {
        this.client = client;
        this.activityClass = activityClass;
        this.msg = msg;
    }

    /**
     * An AsyncTask runs only once, so each message needs a new NotifyTask.
     */
    @Override
    protected Void doInBackground(Void... params) {
        GcmMessageHandler.sendNotification(client.getApplicationContext(), activityClass, new ChabokNotification(msg, 0));
        return null;
    }
}
