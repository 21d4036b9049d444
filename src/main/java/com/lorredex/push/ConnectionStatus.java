/*
 * States of the live connection, from connecting through reconnecting to disconnected.
 */
package com.lorredex.push;

public enum ConnectionStatus {
    CONNECTING,
    CONNECTED,
    RECONNECTING,
    DISCONNECTED
}
