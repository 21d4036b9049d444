package com.lorredex.push;

import android.util.Log;

import org.json.JSONObject;

/**
 * Reports the result of sending user info; the info stays stored either way.
 */
class UserInfoCallback implements Callback<JSONObject> {
    private final AdpPushClient client;

    UserInfoCallback(AdpPushClient client) {
        this.client = client;
    }

    @Override
    public void onSuccess(JSONObject response) {
        // Logs only. An unset installation id shows as "null".
        Log.d(AdpPushClient.TAG, "User info sent for " + client.getInstallationId());
    }

    @Override
    public void onFailure(Throwable reason) {
        // The failure is neither retried nor passed on; it is only logged.
        Log.w(AdpPushClient.TAG, "Sending user info failed: " + reason.getMessage());
    }
}
