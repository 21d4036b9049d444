/*
 * Saves the installation model on an AsyncTask background thread and reports to the callback from
 * that thread; on success the callback gets the Installation passed in, not anything read back
 * from the server.
 */
package com.lorredex.push;

import android.os.AsyncTask;

import com.lorredex.push.b.Installation;
import com.lorredex.push.b.InstallationModel;

import java.io.IOException;

/**
 * Sends changed installation properties to the server. Before the first registration there is
 * nothing to update; the values then go with the registration.
 */
class UpdateInstallationTask extends AsyncTask<Void, Void, Void> {
    private final AdpPushClient client;
    private final InstallationModel model;
    private final Callback<Installation> callback;
    private final Installation installation;

    UpdateInstallationTask(AdpPushClient client, InstallationModel model, Callback<Installation> callback,
                           Installation installation) {
        this.client = client;
        this.model = model;
        this.callback = callback;
        this.installation = installation;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Checked before saving because save would POST and create a new installation when the
        // model has no id.
        if (model.getId() == null) {
            callback.onFailure(new Throwable("No installation registered yet for " + client.getAppId()));
            return null;
        }
        try {
            // Blocking call; an HTTP status of 400 or more arrives here as IOException.
            model.save();
        } catch (IOException e) {
            callback.onFailure(e);
            return null;
        }
        callback.onSuccess(installation);
        return null;
    }
}
