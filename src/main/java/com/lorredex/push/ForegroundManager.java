/*
 * Counts started activities to tell when the app enters and leaves the foreground, and records the
 * class name of the resumed activity. Listeners hear only the 0-to-1 and 1-to-0 changes of that
 * count.
 */
package com.lorredex.push;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Follows the app's activities: the app is in the foreground while at least one is started, and
 * the resumed one is the active activity.
 */
public class ForegroundManager implements Application.ActivityLifecycleCallbacks {
    private static ForegroundManager instance;
    private final Application application;
    /**
     * Copy-on-write, so a listener added or cleared during a callback does not disturb the loop in
     * progress.
     */
    private final List<AppListener> listeners = new CopyOnWriteArrayList<AppListener>();
    private int started;
    private String activeActivity;

    private ForegroundManager(Application application) {
        this.application = application;
    }

    /** One manager per application; it follows the activities from its first use on. */
    static synchronized ForegroundManager get(Context context) {
        Application app = (Application) context.getApplicationContext();
        // A different application replaces the instance and registers it; activities started
        // before that call are never counted.
        if (instance == null || instance.application != app) {
            instance = new ForegroundManager(app);
            app.registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    static boolean isAppOnForeground(Context context) {
        return get(context).started > 0;
    }

    void addListener(AppListener listener) {
        listeners.add(listener);
    }

    void removeListeners() {
        listeners.clear();
    }

    String getActiveActivityClassName() {
        return activeActivity;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Only the first start fires: activity A's start takes the count from 0 to 1 and calls
        // onForeground, then B's start takes it from 1 to 2 silently.
        if (started++ == 0) {
            for (AppListener listener : listeners) {
                listener.onForeground();
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The zero guard stops the count going negative when a stop arrives whose start was not
        // seen; only the step to 0 calls onBackground.
        if (started > 0 && --started == 0) {
            for (AppListener listener : listeners) {
                listener.onBackground();
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        activeActivity = activity.getClass().getName();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Cleared only when the paused class is still the recorded one, so a resume of another
        // class that came first is kept.
        if (activity.getClass().getName().equals(activeActivity)) {
            activeActivity = null;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
