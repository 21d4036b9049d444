/*
 * Removes a topic subscription on an AsyncTask background thread. It first fetches the install's
 * registration token for the client's sender id. It then deletes the token held for the topic's
 * scope, which is built by SubscribeTask.scope, so "news" and "public/news" remove the same
 * subscription.
 */
package com.lorredex.push.service;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.lorredex.push.AdpPushClient;
import com.lorredex.push.PushLogger;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

/**
 * Removes this install's subscription to a topic by deleting its topic token.
 */
class UnsubscribeTask extends AsyncTask<Void, Void, Void> {
    private final Context context;
    private final String topic;

    UnsubscribeTask(Context context, String topic) {
        this.context = context;
        this.topic = topic;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            InstanceID instanceID = InstanceID.getInstance(context);
            String token = instanceID.getToken(AdpPushClient.get().getSenderId(), "GCM");
            // Sharing SubscribeTask.scope keeps subscribe and unsubscribe on the same scope
            // string.
            instanceID.deleteToken(token, SubscribeTask.scope(topic));
        } catch (IOException e) {
            Log.w(PushLogger.TAG, "Unsubscribing from " + topic + " failed: " + e.getMessage());
        }
        return null;
    }
}
