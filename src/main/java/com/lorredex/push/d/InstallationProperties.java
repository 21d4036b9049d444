package com.lorredex.push.d;

import com.lorredex.push.b.Installation;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The property map of an installation, as the REST layer sends it.
 */
public class InstallationProperties {

    /**
     * @param includeNulls whether unset properties are sent as null (an update then clears them)
     * @param includeToken whether the device token is sent; updates leave the saved token alone
     */
    public static Map<String, Object> getProperties(Installation installation, boolean includeNulls, boolean includeToken) {
        Map<String, Object> properties = new HashMap<String, Object>();
        put(properties, "id", installation.getId(), includeNulls);
        put(properties, "appId", installation.getAppId(), includeNulls);
        put(properties, "appVersion", installation.getAppVersion(), includeNulls);
        put(properties, "userId", installation.getUserId(), includeNulls);
        String[] subscriptions = installation.getSubscriptions();
        // A null array stays null, so the key follows includeNulls like any other unset property.
        put(properties, "subscriptions", subscriptions == null ? null : Arrays.asList(subscriptions), includeNulls);
        // Without includeToken the key is left out even when includeNulls is set, so an update can
        // never clear the token.
        if (includeToken) {
            put(properties, "deviceToken", installation.getDeviceToken(), includeNulls);
        }
        put(properties, "adId", installation.getAdId(), includeNulls);
        put(properties, "adIdEnabled", installation.getAdIdEnabled(), includeNulls);
        return properties;
    }

    private static void put(Map<String, Object> properties, String key, Object value, boolean includeNulls) {
        // An unset value either goes out as null, which clears it on update, or leaves the key
        // out.
        if (value != null || includeNulls) {
            properties.put(key, value);
        }
    }
}
