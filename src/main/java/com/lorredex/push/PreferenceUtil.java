/*
 * Opens the library's private preferences file under the name Installation defines, so every
 * caller shares one store.
 */
package com.lorredex.push;

import android.content.Context;
import android.content.SharedPreferences;

import com.lorredex.push.b.Installation;

/**
 * Access to the library's single preferences file.
 */
public class PreferenceUtil {

    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(Installation.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
