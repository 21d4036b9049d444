/*
 * Kind of an event registration; ClientEventListener passes EventType.event.
 */
package com.lorredex.push;

public enum EventType {
    event,
    track
}
