package com.lorredex.push;

import android.util.Log;

/**
 * Starts a registration on the client's worker thread: builds the installation and asks for a
 * token. The chain ends in InstallationSaveTask, which clears the registering flag.
 */
class ScheduleRegistrationTask implements Runnable {
    private final AdpPushClient client;
    private final boolean fromRetry;

    ScheduleRegistrationTask(AdpPushClient client, boolean fromRetry) {
        this.client = client;
        this.fromRetry = fromRetry;
    }

    @Override
    public void run() {
        try {
            // A retried registration restarts the live connection once it is saved.
            client.updateRegistration(fromRetry);
        } catch (RuntimeException e) {
            Log.e(AdpPushClient.TAG, "Registration could not start", e);
            client.registering = false;
            client.retryRegistrationBackoff();
        }
    }
}
