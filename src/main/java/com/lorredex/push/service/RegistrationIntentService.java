/*
 * Registers or deletes this app's GCM token through InstanceID on the IntentService worker thread,
 * using the client's sender id. A successful registration posts a TokenEvent on the default
 * EventBus, then subscribes each stored topic that does not start with private/, each through its
 * own SubscribeTask on the thread pool.
 */
package com.lorredex.push.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.lorredex.push.AdpPushClient;
import com.lorredex.push.TokenEvent;
import com.google.android.gms.iid.InstanceID;

import de.greenrobot.event.EventBus;

import java.io.IOException;

public class RegistrationIntentService extends IntentService {

    public RegistrationIntentService() {
        super("RegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        InstanceID instanceID = InstanceID.getInstance(this);

        try {
            // An unregister extra set to true deletes the token and returns without posting any
            // event; a missing intent or missing extras fall through to registration.
            if (intent != null && intent.getExtras() != null && intent.getExtras().getBoolean("unregister")) {
                // An IOException here also reaches the catch below, which posts the error token
                // even for an unregister.
                instanceID.deleteToken(AdpPushClient.get().getSenderId(), "GCM");
                return;
            }

            String token = instanceID.getToken(AdpPushClient.get().getSenderId(), "GCM");
            EventBus.getDefault().post(new TokenEvent(token));
            // Subscribe to topics
            for (String topic : AdpPushClient.get().getSubscriptions()) {
                if (!topic.startsWith("private/")) {
                    subscribe(topic, this);
                }
            }
        } catch (IOException ignored) {
            // Post token "---" to indicate error
            EventBus.getDefault().post(new TokenEvent("---"));
        }
    }

    /**
     * Starts the subscription on the shared pool and returns at once, so callers cannot see here
     * whether it succeeded.
     */
    public static void subscribe(String topic, Context context) {
        SubscribeTask subscribeTask = new SubscribeTask(context, topic);
        subscribeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);
    }

    public static void unsubscribe(String topic, Context context) {
        UnsubscribeTask unsubscribeTask = new UnsubscribeTask(context, topic);
        unsubscribeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);
    }
}
