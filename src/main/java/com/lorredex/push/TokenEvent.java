package com.lorredex.push;

/**
 * Carries a registration token (or "---" when none could be obtained) to the client.
 */
public class TokenEvent {
    /**
     * Final, so a posted event's token cannot change.
     */
    private final String token;

    public TokenEvent(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
