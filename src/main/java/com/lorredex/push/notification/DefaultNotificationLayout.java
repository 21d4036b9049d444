package com.lorredex.push.notification;

import android.content.Context;

import com.lorredex.push.R;

/**
 * The collapsed (and heads-up) content of a template notification.
 */
public class DefaultNotificationLayout extends NotificationLayout<DefaultNotificationLayout> {

    public DefaultNotificationLayout(Context context) {
        super(context);
    }

    /**
     * Adds nothing to the base content; only the layout resource differs.
     */
    @Override
    int layoutId() {
        return R.layout.notification_default;
    }
}
