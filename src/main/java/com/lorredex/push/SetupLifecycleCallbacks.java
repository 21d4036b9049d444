/*
 * Tracks the client's current activity from application lifecycle events; only resume and destroy
 * matter, and the other callbacks do nothing.
 */
package com.lorredex.push;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Keeps the client's current activity: the one last resumed, until it is destroyed.
 */
class SetupLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    private final AdpPushClient client;

    SetupLifecycleCallbacks(AdpPushClient client) {
        this.client = client;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        client.setCurrentActivity(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Compared by identity so a late destroy of an older activity cannot clear a newer one: A
        // resumes, B resumes, A is destroyed, and B stays current.
        if (client.currentActivity == activity) {
            client.setCurrentActivity(null);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
