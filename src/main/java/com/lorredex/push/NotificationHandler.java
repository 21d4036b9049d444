/*
 * Default notification callbacks: no activity class, keep the built notification, and report an
 * opened notification as not handled; subclasses can override each one.
 */
package com.lorredex.push;

import androidx.core.app.NotificationCompat;

public class NotificationHandler {

    public Class getActivityClass(ChabokNotification message) {
        return null;
    }

    public boolean buildNotification(ChabokNotification message, NotificationCompat.Builder builder) {
        return true;
    }

    public boolean notificationOpened(ChabokNotification message, ChabokNotificationAction action) {
        return false;
    }

}
