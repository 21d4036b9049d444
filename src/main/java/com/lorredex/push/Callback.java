package com.lorredex.push;

/**
 * Receives the result of an asynchronous call: onSuccess with the value, or onFailure with the
 * reason.
 */
public interface Callback<T> {
    /**
     * Also used raw, as DisconnectCallback does, with the value as Object.
     */
    void onSuccess(T value);

    void onFailure(Throwable reason);
}
