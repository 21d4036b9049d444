package com.lorredex.push;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

/**
 * Stores the install referrer that InstallReferrerFetcher got from Google Play, encrypted under the
 * keys that the installation save reads, and hands the referrer on as the raw one.
 */
public class ReferrerCallback {
    private final AdpPushClient client;

    public ReferrerCallback(AdpPushClient client) {
        this.client = client;
    }

    /**
     * @param clickTs when the referrer link was clicked, in ms (0 if unknown)
     * @param beginTs when the install began, in ms (0 if unknown)
     */
    void onReferrerReceived(String referrer, long clickTs, long beginTs, Context context) {
        // Like sendInstallReferrer, an empty answer does not overwrite an earlier referrer.
        if (TextUtils.isEmpty(referrer))
            return;
        Log.d(PushLogger.TAG, "Install referrer received: " + referrer);
        // apply() updates the in-memory preferences at once and writes to disk later. The referrer
        // and both timestamps go in one edit, so they are stored together; a timestamp of 0 is
        // stored as the encrypted text "0".
        client.getSharedPreferences().edit()
                .putString("CHK_INSTALL_REFERRER", client.encrypt(referrer))
                .putString("CHK_INSTALL_REF_CLICK_TS", client.encrypt(Long.toString(clickTs)))
                .putString("CHK_INSTALL_REF_BEGIN_TS", client.encrypt(Long.toString(beginTs)))
                .apply();
        // Stored first, so the referrer is already kept when sending starts.
        client.sendInstallReferrer(referrer, context);
    }
}
