package com.lorredex.push;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lorredex.push.service.RegistrationIntentService;

/**
 * Ends an unregister: once the server installation is deleted, the device's push token is
 * deleted too, so nothing more is delivered to this install.
 */
class DisconnectCallback implements Callback {
    private final AdpPushClient client;

    DisconnectCallback(AdpPushClient client) {
        this.client = client;
    }

    @Override
    public void onSuccess(Object installationId) {
        Context context = client.getApplicationContext();
        // The token is removed only after the server installation is gone.
        context.startService(new Intent(context, RegistrationIntentService.class).putExtra("unregister", true));
    }

    @Override
    public void onFailure(Throwable reason) {
        // Only logged: no retry, and the device token stays.
        Log.w(AdpPushClient.TAG, "The installation could not be deleted: " + reason.getMessage());
    }
}
