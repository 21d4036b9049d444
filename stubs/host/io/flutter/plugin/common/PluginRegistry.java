// Stand-in for Flutter's io.flutter.plugin.common.PluginRegistry: only the members the app calls.
package io.flutter.plugin.common;

public interface PluginRegistry {
    interface PluginRegistrantCallback {
        void registerWith(PluginRegistry registry);
    }
}
