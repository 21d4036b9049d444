package com.lorredex.push.b;

import com.lorredex.push.Callback;

import org.json.JSONObject;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

/**
 * The REST collection of one model kind: "installation" lives under installations/,
 * "verification" under verifications/.
 */
public class ModelRepository<T> {
    private final RestAdapter adapter;
    private final String collection;

    ModelRepository(RestAdapter adapter, String name) {
        this.adapter = adapter;
        // Plural by appending "s": "installation" becomes "installations".
        this.collection = name + "s";
    }

    /**
     * Builds a local model from properties; nothing is sent until it is saved.
     */
    @SuppressWarnings("unchecked")
    public T createModel(Map<String, ?> properties) {
        // RestAdapter only hands out repositories of InstallationModel.
        InstallationModel model = new InstallationModel(this);
        model.putAll(properties);
        // The cast is unchecked; T must be InstallationModel or the caller gets a
        // ClassCastException.
        return (T) model;
    }

    /**
     * Calls a collection-level method, e.g. POST verifications/requestCode.
     */
    public void invokeStaticMethod(String method, Map<String, Object> params, Callback<JSONObject> callback) {
        // The callback gets the response on a pool thread, not the main thread.
        adapter.requestInBackground("POST", path(method), params, callback);
    }

    /**
     * Asks the server to send a verification code to the given phone number.
     */
    public void requestCode(String phoneNumber, Callback<JSONObject> callback) {
        // The phone number goes under the key "userId", as in {"userId": "<number>"}.
        invokeStaticMethod("requestCode", Collections.<String, Object>singletonMap("userId", phoneNumber), callback);
    }

    JSONObject request(String method, String subPath, Map<String, ?> body) throws IOException {
        return adapter.request(method, path(subPath), body);
    }

    void requestInBackground(String method, String subPath, Map<String, ?> body, Callback<JSONObject> callback) {
        adapter.requestInBackground(method, path(subPath), body, callback);
    }

    private String path(String subPath) {
        // No leading slash, because baseUrl ends in "/": null gives "installations", "abc" gives
        // "installations/abc".
        return subPath == null ? collection : collection + "/" + subPath;
    }
}
