/*
 * Statuses a DeepLinkEvent carries, such as a tapped or dismissed notification.
 */
package com.lorredex.push;

public enum AppEvent {
    UpdatingInstallation,
    GotDeepLink,
    ClickedNotification,
    DismissedNotification
}
