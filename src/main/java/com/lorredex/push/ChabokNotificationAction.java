/*
 * Plain holder for one user reaction to a posted notification: whether it was opened, dismissed or
 * a button was tapped, plus the button id and URL.
 */
package com.lorredex.push;

public class ChabokNotificationAction {
    public enum ActionType {Opened, Dismissed, ActionTaken}
    public ActionType type;
    public String actionID;
    public String actionUrl;

    public ChabokNotificationAction() { }


}
