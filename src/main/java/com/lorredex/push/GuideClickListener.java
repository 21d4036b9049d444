package com.lorredex.push;

import android.content.DialogInterface;

/**
 * The protected-apps guide's confirm button: opens the vendor's protected apps settings.
 */
class GuideClickListener implements DialogInterface.OnClickListener {
    private final AdpPushClient client;

    GuideClickListener(AdpPushClient client) {
        this.client = client;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is not read, so any button wired to this opens the settings.
        client.huaweiProtectedApps();
    }
}
