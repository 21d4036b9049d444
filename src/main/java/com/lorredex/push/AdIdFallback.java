package com.lorredex.push;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

/**
 * The advertising id of devices without Google Play services, which keep it in the secure settings
 * "advertising_id" and "limit_ad_tracking" (1 = the user limits ad tracking).
 */
public class AdIdFallback {
    static final String ADVERTISING_ID = "advertising_id";
    static final String LIMIT_AD_TRACKING = "limit_ad_tracking";

    /**
     * @return the id, or null when the device keeps none or it cannot be read
     */
    public static String getAdId(Context context) {
        try {
            // getString gives null when the setting is absent.
            return Settings.Secure.getString(context.getContentResolver(), ADVERTISING_ID);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * @return whether the user allows ad tracking, or null when the device does not say
     */
    public static Boolean isTrackingEnabled(Context context) {
        try {
            ContentResolver resolver = context.getContentResolver();
            // Without a default, getInt throws when the setting is absent or not a number, and the
            // catch gives null. Any stored value other than 0 counts as limited.
            return Settings.Secure.getInt(resolver, LIMIT_AD_TRACKING) == 0;
        } catch (Exception e) {
            return null;
        }
    }
}
