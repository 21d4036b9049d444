package com.lorredex.push;

/**
 * Posted whenever the stored badge count is set.
 */
public class BadgeUpdate {
    public final int badge;

    /**
     * The field is final, so each change needs a new instance.
     */
    public BadgeUpdate(int badge) {
        this.badge = badge;
    }
}
