package com.lorredex.push;

/**
 * Passes the result of a plain code request (no media chosen) on to the caller.
 */
class RequestCodeCallback extends VerificationCodeCallback {

    /**
     * Adds nothing: the caller gets the "sent" flag, true when the response lacks it.
     */
    RequestCodeCallback(AdpPushClient client, Callback callback) {
        super(client, callback);
    }
}
