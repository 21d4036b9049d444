package com.lorredex.push;

/**
 * Told when the app comes to the foreground (its first activity starts) and when it goes to the
 * background (its last activity stops).
 */
public interface AppListener {
    /**
     * Called once per switch, not once per activity.
     */
    void onForeground();

    void onBackground();
}
