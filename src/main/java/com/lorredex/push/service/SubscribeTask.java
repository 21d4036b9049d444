package com.lorredex.push.service;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.lorredex.push.AdpPushClient;
import com.lorredex.push.PushLogger;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

/**
 * Subscribes this install's registration token to a topic: a token for the scope
 * "/topics/&lt;topic&gt;" authorized by the registration token.
 */
class SubscribeTask extends AsyncTask<Void, Void, Void> {
    private final Context context;
    private final String topic;

    SubscribeTask(Context context, String topic) {
        this.context = context;
        this.topic = topic;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            InstanceID instanceID = InstanceID.getInstance(context);
            // The registration token for the sender; getToken blocks, which is why this runs as a
            // background task.
            String token = instanceID.getToken(AdpPushClient.get().getSenderId(), "GCM");
            instanceID.getToken(token, scope(topic));
        } catch (IOException e) {
            // Failure is only logged and not retried; the caller gets no signal either way.
            Log.w(PushLogger.TAG, "Subscribing to " + topic + " failed: " + e.getMessage());
        }
        return null;
    }

    /** "news" and "public/news" name the same topic. */
    static String scope(String topic) {
        // Only a leading "public/" is stripped: "public/news" gives "/topics/news", "private/vip"
        // gives "/topics/private/vip". A null topic throws.
        return "/topics/" + (topic.startsWith("public/") ? topic.substring("public/".length()) : topic);
    }
}
