/*
 * Application startup that points the push client at its production environment and sets its
 * default tracker from the store string resource, and that registers the generated Flutter plugins
 * when the registry asks.
 */
package com.cyvilin.app;

import com.lorredex.push.AdpPushClient;
import com.lorredex.push.config.Environment;

import io.flutter.app.FlutterApplication;

import io.flutter.plugin.common.PluginRegistry;
import io.flutter.plugins.GeneratedPluginRegistrant;

public final class MyApplication extends FlutterApplication
        implements PluginRegistry.PluginRegistrantCallback {

    @Override
    public void onCreate() {
        super.onCreate();

        // The environment is set before the default tracker, and both run after super.onCreate().
        AdpPushClient.configureEnvironment(Environment.PRODUCTION);
        AdpPushClient.setDefaultTracker(getResources().getString(R.string.store));

    }

    @Override
    public void registerWith(PluginRegistry registry) {
        GeneratedPluginRegistrant.registerWith(registry);
    }
}
