package com.lorredex.push.b;

import push.core.data.prefs.PrimaryPreferences;

/**
 * The local installation: what the server knows about this app install.
 */
public class Installation {
    public static final String SHARED_PREFERENCES_NAME = PrimaryPreferences.class.getCanonicalName();

    /** The preferences file the installation's values live in. */
    public static class Preferences {
        public static final String SHARED_PREFERENCES_NAME = Installation.SHARED_PREFERENCES_NAME;
    }
}
