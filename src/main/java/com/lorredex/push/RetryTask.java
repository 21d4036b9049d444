package com.lorredex.push;

/**
 * Registers again after a failed installation save; scheduled by retryRegistrationBackoff.
 */
class RetryTask implements Runnable {
    private final AdpPushClient client;

    RetryTask(AdpPushClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        // Starts a whole new registration; no count of failed attempts is kept here.
        client.doRegister();
    }
}
