package com.lorredex.push;

/**
 * A new FCM token. It is a TokenEvent, so the client saves it on the installation as it does a
 * GCM token; callerId names the class that got it.
 */
public class TokenRefreshEvent extends TokenEvent {
    /**
     * Unlike the token, this is not set by the constructor and stays null until setCallerId is
     * called.
     */
    private String callerId;

    public TokenRefreshEvent(String token) {
        super(token);
    }

    public String getCallerId() {
        return callerId;
    }

    public void setCallerId(String callerId) {
        this.callerId = callerId;
    }
}
