/*
 * Only logs the outcome of an installation update: the user id at debug level on success, the
 * client's app id and error message as a warning on failure.
 */
package com.lorredex.push;

import android.util.Log;

import com.lorredex.push.b.Installation;

/**
 * Reports the result of an installation update that nobody waits for.
 */
class UpdateInstallationCallback implements Callback<Installation> {
    private final AdpPushClient client;

    UpdateInstallationCallback(AdpPushClient client) {
        this.client = client;
    }

    @Override
    public void onSuccess(Installation installation) {
        Log.d(AdpPushClient.TAG, "Installation updated for user " + installation.getUserId());
    }

    @Override
    public void onFailure(Throwable reason) {
        Log.w(AdpPushClient.TAG, "Installation update failed for app " + client.getAppId() + ": " + reason.getMessage());
    }
}
