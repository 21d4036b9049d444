package com.lorredex.push;

import org.json.JSONObject;

/**
 * Passes the server's verdict on a code to the caller: true when the code was right.
 */
class VerifyCodeCallback extends VerificationCodeCallback {

    VerifyCodeCallback(AdpPushClient client, Callback callback) {
        super(client, callback);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onSuccess(JSONObject response) {
        // A missing "verified" means the code was wrong: an empty response gives false, unlike
        // "sent".
        callback.onSuccess(response.optBoolean("verified", false));
    }
}
