/*
 * The three states a NotificationStatusEvent can report for a notification.
 */
package com.lorredex.push;

public enum NotificationStatus {
    ShownNotification,
    ClickedNotification,
    DismissedNotification
}
