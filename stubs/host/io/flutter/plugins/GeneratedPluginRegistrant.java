// Stand-in for the registrant that Flutter generates from the app's Dart plugins. Those plugins are
// not part of this project, so it registers none.
package io.flutter.plugins;

import io.flutter.plugin.common.PluginRegistry;

public final class GeneratedPluginRegistrant {
    public static void registerWith(PluginRegistry registry) {
    }
}
