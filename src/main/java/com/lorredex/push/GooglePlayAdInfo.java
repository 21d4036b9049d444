package com.lorredex.push;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

/**
 * The advertising id and tracking choice that Google Play services report for this device.
 */
public class GooglePlayAdInfo {
    private final String gpsAdid;
    private final Boolean trackingEnabled;

    private GooglePlayAdInfo(String gpsAdid, Boolean trackingEnabled) {
        this.gpsAdid = gpsAdid;
        this.trackingEnabled = trackingEnabled;
    }

    /**
     * Blocks while Play services is asked, so it must not run on the main thread (Play services
     * then throws IllegalStateException).
     */
    public static GooglePlayAdInfo getGooglePlayServicesInfo(Context context)
            throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
        // Throws when Play services is missing or needs repair, and the caller must fall back, for
        // example to AdIdFallback.
        AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
        // Play services reports the limit flag; it is inverted so that true means tracking is
        // allowed, as in AdIdFallback.
        return new GooglePlayAdInfo(info.getId(), !info.isLimitAdTrackingEnabled());
    }

    public String getGpsAdid() {
        return gpsAdid;
    }

    public Boolean isTrackingEnabled() {
        return trackingEnabled;
    }
}
