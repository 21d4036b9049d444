package com.lorredex.push;

import android.os.AsyncTask;
import android.util.Log;

import com.lorredex.push.b.Installation;

/**
 * Puts a newly obtained token on the local installation and saves it.
 */
class InstallationFetchTask extends AsyncTask<Void, Void, Void> {
    private final AdpPushClient client;
    private final Installation installation;
    private final TokenEvent event;

    InstallationFetchTask(AdpPushClient client, Installation installation, TokenEvent event) {
        this.client = client;
        this.installation = installation;
        this.event = event;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // A token that arrives before any user registered is not saved: there is no
        // installation to carry it yet, and registering fetches it again.
        if (installation.getUserId() == null) {
            return null;
        }
        // Set before the save so the save carries it; the object keeps the token even if saving
        // fails.
        installation.setDeviceToken(event.getToken());
        try {
            client.saveInstallation(installation, true);
        } catch (RuntimeException e) {
            Log.e(AdpPushClient.TAG, "Installation could not be saved", e);
            // The same failure handling as InstallationSaveTask: the flag is cleared, then a retry
            // with backoff follows.
            client.registering = false;
            client.retryRegistrationBackoff();
        }
        return null;
    }
}
