package com.lorredex.push;

import android.util.Log;

import org.json.JSONObject;

/**
 * Passes the result of a verification code request on to the caller: true once the code is sent.
 */
class VerificationCodeCallback implements Callback<JSONObject> {
    private final AdpPushClient client;
    /**
     * Package-private so subclasses answer the same caller with their own field of the response.
     */
    final Callback callback;

    VerificationCodeCallback(AdpPushClient client, Callback callback) {
        this.client = client;
        this.callback = callback;
    }

    /**
     * The caller's Callback is raw, so handing it a Boolean is unchecked.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onSuccess(JSONObject response) {
        // A response without "sent" counts as sent; an empty body, which RestAdapter turns into
        // {}, gives true.
        callback.onSuccess(response.optBoolean("sent", true));
    }

    @Override
    public void onFailure(Throwable reason) {
        Log.w(AdpPushClient.TAG, "Verification request failed for app " + client.getAppId() + ": " + reason.getMessage());
        // Logged, then passed on unchanged.
        callback.onFailure(reason);
    }
}
