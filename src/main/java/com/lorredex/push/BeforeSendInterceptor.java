package com.lorredex.push;

import com.lorredex.push.c.RequestInterceptor;

import java.util.Map;

/**
 * Names the app, the SDK and the platform on every REST request.
 */
class BeforeSendInterceptor implements RequestInterceptor {
    private final AdpPushClient client;

    BeforeSendInterceptor(AdpPushClient client) {
        this.client = client;
    }

    @Override
    public void intercept(Map<String, String> headers) {
        // Read on every request, so the app id is taken at send time.
        headers.put("X-App-Id", client.getAppId());
        headers.put("X-SDK-Version", AdpPushClient.SDK_VERSION);
        headers.put("X-Platform", "android");
    }
}
