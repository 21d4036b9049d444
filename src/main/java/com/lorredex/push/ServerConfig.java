package com.lorredex.push;

/**
 * The production push server; the sandbox host is named where it is used.
 */
class ServerConfig {
    /**
     * Host name only, with no scheme, port or path.
     */
    static final String host = "push.vendor.example";
}
