/*
 * Enum with exactly two constants, PRODUCTION and SANDBOX, and no fields or methods.
 */
package com.lorredex.push.config;

public enum Environment {
    PRODUCTION,
    SANDBOX
}
