package com.lorredex.push.c;

import java.util.Map;

/**
 * Adds headers to every REST request just before it is sent.
 */
public interface RequestInterceptor {
    /**
     * Works only by side effect: whatever is in headers when this returns is what the request
     * carries.
     */
    void intercept(Map<String, String> headers);
}
