package com.lorredex.push;

import android.content.Context;
import android.content.Intent;

/**
 * Hands a GCM or FCM push to the client as a GcmMessageEvent. The push becomes an Intent for the
 * activity to open, with the payload as extras, the "push" flag, and the user's topic and text
 * under the same keys as a live-connection broadcast.
 */
class NotificationTask implements Runnable {
    private final Context context;
    private final String push;
    private final String topicName;
    private final Context clientContext;
    private final Class activityClass;
    private final ChabokNotification notification;

    /**
     * context is used to target the activity; clientContext is the one the client is looked up
     * with.
     */
    NotificationTask(Context context, String push, String topicName, Context clientContext, Class activityClass, ChabokNotification notification) {
        this.context = context;
        this.push = push;
        this.topicName = topicName;
        this.clientContext = clientContext;
        this.activityClass = activityClass;
        this.notification = notification;
    }

    @Override
    public void run() {
        Intent intent = new Intent(AdpPushClient.PUSH_MSG_RECEIVED_INTENT);
        // Without an activity class the intent carries only its action.
        if (activityClass != null)
            intent.setClass(context, activityClass);
        // Extras go in first, so a payload key "push" or a key equal to the topic or message keys
        // is overwritten by the values below.
        if (notification.getExtras() != null)
            intent.putExtras(notification.getExtras());
        intent.putExtra("push", push);
        intent.putExtra(AdpPushClient.PUSH_MSG_RECEIVED_TOPIC, topicName);
        intent.putExtra(AdpPushClient.PUSH_MSG_RECEIVED_MSG, notification.getText());
        AdpPushClient.get(clientContext).notify(new GcmMessageEvent(intent));
    }
}
