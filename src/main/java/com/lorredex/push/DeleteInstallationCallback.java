package com.lorredex.push;

import android.util.Log;

import com.lorredex.push.b.Installation;

import org.json.JSONObject;

/**
 * Follows the deletion of the server installation and passes the deleted id, or the failure,
 * on to the caller's callback.
 */
class DeleteInstallationCallback implements Callback<JSONObject> {
    private final AdpPushClient client;
    private final Callback callback;
    private final Installation installation;

    DeleteInstallationCallback(AdpPushClient client, Callback callback, Installation installation) {
        this.client = client;
        this.callback = callback;
        this.installation = installation;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onSuccess(JSONObject response) {
        // The server's response is not used; the caller gets the local installation's id as it
        // reads at this moment.
        callback.onSuccess(installation.getId());
    }

    @Override
    public void onFailure(Throwable reason) {
        // Logged here and still passed on, so the caller decides what follows.
        Log.w(AdpPushClient.TAG, "Deleting installation " + installation.getId() + " of app " + client.getAppId() + " failed");
        callback.onFailure(reason);
    }
}
