package com.lorredex.push;

/**
 * Refreshes the launch, the registration and the service when the app comes to the foreground.
 * On the way out, in non-sticky mode, it arms the background timer that suspends the connection.
 */
class ForegroundListener implements AppListener {
    private final AdpPushClient client;

    ForegroundListener(AdpPushClient client) {
        this.client = client;
    }

    @Override
    public void onForeground() {
        client.updateLaunchAndDoRegister();
    }

    @Override
    public void onBackground() {
        // In sticky mode the connection stays up in the background, so no timer is armed.
        if (!client.shouldBeSticky()) {
            client.startBackgroundTimer();
        }
    }
}
