/*
 * Runs the registration save off the main thread. It adds any user info to the payload and saves
 * an installation model built from the installation's properties. Then it stores the returned id
 * and token in the client's preferences before announcing REGISTERED.
 */
package com.lorredex.push;

import android.os.AsyncTask;
import android.util.Log;

import com.lorredex.push.b.Installation;
import com.lorredex.push.b.InstallationModel;
import com.lorredex.push.d.InstallationProperties;

import org.json.JSONArray;

import java.io.IOException;
import java.util.HashMap;

/**
 * Saves the installation with the registration payload on the server. On success the id is
 * stored, the client is REGISTERED and the push service is started; on failure the registration
 * is retried with backoff.
 */
class InstallationSaveTask extends AsyncTask<Void, Void, Void> {
    private final AdpPushClient client;
    private final Installation installation;
    private final HashMap<String, Object> payload;
    private final boolean shouldOpenConnection;

    InstallationSaveTask(AdpPushClient client, Installation installation, HashMap<String, Object> payload,
                         boolean shouldOpenConnection) {
        this.client = client;
        this.installation = installation;
        this.payload = payload;
        this.shouldOpenConnection = shouldOpenConnection;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // User info set before registering rides along with the save.
        HashMap<String, Object> userInfo = client.getUserInfo();
        // Null or empty user info adds no userInfo key.
        if (userInfo != null && !userInfo.isEmpty()) {
            payload.put("userInfo", userInfo);
        }
        String id;
        try {
            InstallationModel model = installation.getRestAdapter().createRepository("installation")
                    .createModel(InstallationProperties.getProperties(installation, false, true));
            model.putAll(payload);
            model.save();
            id = model.getId();
        } catch (IOException | RuntimeException e) {
            Log.e(AdpPushClient.TAG, "Saving the installation failed", e);
            // registering is cleared on both the failure path and the success path.
            client.registering = false;
            client.retryRegistrationBackoff();
            return null;
        }

        String token = installation.getDeviceToken();
        // The id is kept as a one-element JSON array and then encrypted: id "abc" is stored as the
        // encryption of ["abc"].
        android.content.SharedPreferences.Editor editor = client.getSharedPreferences().edit()
                .putString("installationId", client.encrypt(new JSONArray().put(id).toString()))
                .putBoolean("chabokInstallation", true);
        // A null token or the "---" value leaves any earlier stored deviceToken in place.
        if (token != null && !"---".equals(token)) {
            editor.putString("deviceToken", token);
        }
        editor.apply();

        // Preferences are applied before REGISTERED is announced, so listeners of that state can
        // read the new id.
        client.registeredOnce = true;
        client.registering = false;
        client.notify(AppState.REGISTERED);
        if (shouldOpenConnection) {
            // RESTART when the client's restartServiceState is set, otherwise START.
            PushService.performAction(client.getApplicationContext(), client.restartServiceState ? "RESTART" : "START");
        }
        return null;
    }
}
