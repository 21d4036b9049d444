// Stand-in for Flutter's io.flutter.app.FlutterApplication: the Flutter engine is not part of this
// project, so the application base class only carries on Android's own Application setup.
package io.flutter.app;

import android.app.Application;

public class FlutterApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
