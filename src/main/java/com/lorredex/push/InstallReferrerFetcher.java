/*
 * Opens an install referrer connection in its constructor. On an OK setup answer it reads the
 * details once and hands them, with the context, to the ReferrerCallback. Every setup answer
 * closes the connection.
 */
package com.lorredex.push;

import android.content.Context;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

/**
 * Asks Google Play for the install referrer as soon as it is built, and passes an answer to the
 * callback. Without the Play Store (or with an old one) nothing is passed on.
 */
public class InstallReferrerFetcher implements InstallReferrerStateListener {
    private final Context context;
    private final ReferrerCallback callback;
    private final InstallReferrerClient referrerClient;

    public InstallReferrerFetcher(Context context, ReferrerCallback callback) {
        this.context = context;
        this.callback = callback;
        this.referrerClient = InstallReferrerClient.newBuilder(context).build();
        try {
            // If starting the connection throws, the callback is never called.
            referrerClient.startConnection(this);
        } catch (Exception e) {
            Log.w(PushLogger.TAG, "Install referrer service could not be reached", e);
        }
    }

    @Override
    public void onInstallReferrerSetupFinished(int responseCode) {
        try {
            if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                ReferrerDetails details = referrerClient.getInstallReferrer();
                // Play reports seconds, and both timestamps become milliseconds: 90 seconds is
                // passed as 90000.
                callback.onReferrerReceived(details.getInstallReferrer(),
                        details.getReferrerClickTimestampSeconds() * 1000L,
                        details.getInstallBeginTimestampSeconds() * 1000L, context);
            } else {
                // Any other response code is logged, and the callback is not called.
                Log.d(PushLogger.TAG, "Install referrer not available, response " + responseCode);
            }
        } catch (Exception e) {
            Log.w(PushLogger.TAG, "Install referrer could not be read", e);
        } finally {
            // Ends the connection after any setup answer, whether it succeeded, gave another code
            // or threw.
            referrerClient.endConnection();
        }
    }

    @Override
    public void onInstallReferrerServiceDisconnected() {
        // Only logged; no new connection is started.
        Log.d(PushLogger.TAG, "Install referrer service disconnected");
    }
}
