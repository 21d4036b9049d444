/*
 * States the client reports; REGISTERED follows a successful installation save.
 */
package com.lorredex.push;

public enum AppState {
    INITIALIZED,
    LAUNCH,
    INSTALL,
    FOREGROUND,
    REGISTERING,
    REGISTERED,
    PROTECTED_GRANT_NEEDED
}
