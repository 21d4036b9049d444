package com.lorredex.push;

import android.os.AsyncTask;

import org.eclipse.paho.client.mqttv3.MqttException;

/**
 * Drops a subscription of the live connection off the main thread; the callback gets the path.
 */
class UnsubscribeTask extends AsyncTask<Void, Void, Void> {
    private final PushConnectionManager cnn;
    private final String path;
    private final Callback callback;

    UnsubscribeTask(PushConnectionManager cnn, String path, Callback callback) {
        this.cnn = cnn;
        this.path = path;
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            // Runs on the AsyncTask background thread, so both callback methods are called there,
            // not on the main thread.
            cnn.unsubscribe(path);
        } catch (MqttException e) {
            // Only MqttException reaches onFailure. The return keeps onSuccess from being called
            // after a failure.
            callback.onFailure(e);
            return null;
        }
        callback.onSuccess(path);
        return null;
    }
}
