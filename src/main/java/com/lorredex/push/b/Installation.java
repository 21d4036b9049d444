/*
 * Holds the local view of an app install. The constructor restores the installation id and
 * advertising-id values from an encrypted private preferences file; apart from setAdId and
 * setAdIdEnabled, setters change memory only. The tag, event and user-info calls POST to
 * installations/<id>/<method> through the RestAdapter in the background, and each fails through
 * its callback, without a request, while no id is known.
 */
package com.lorredex.push.b;

import android.content.Context;
import android.content.SharedPreferences;

import com.lorredex.push.Callback;
import com.lorredex.push.CryptoUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import push.core.data.prefs.PrimaryPreferences;

/**
 * The local installation: what the server knows about this app install. It starts with the
 * installation id stored by the last save and the advertising id last fetched, and sends user
 * info, tags and events for that installation.
 */
public class Installation {
    /**
     * Derived from PrimaryPreferences' canonical class name; Preferences exposes the same name.
     */
    public static final String SHARED_PREFERENCES_NAME = PrimaryPreferences.class.getCanonicalName();

    /** The preferences file the installation's values live in. */
    public static class Preferences {
        public static final String SHARED_PREFERENCES_NAME = Installation.SHARED_PREFERENCES_NAME;
    }

    private final Context context;
    private final RestAdapter adapter;
    private String id;
    private String appId;
    private String appVersion;
    private String userId;
    private String[] subscriptions;
    private String deviceToken;
    private String adId;
    /**
     * Boxed so that null means the value was never stored.
     */
    private Boolean adIdEnabled;

    public Installation(Context context, RestAdapter adapter) {
        this.context = context;
        this.adapter = adapter;
        SharedPreferences prefs = getPreferences();
        String ids = CryptoUtil.decrypt(prefs.getString("installationId", null), context);
        // Malformed text or an empty array such as [] throws JSONException below, which is ignored
        // and leaves id null.
        if (ids != null) {
            try {
                // Stored as an encrypted JSON array whose first element is the id.
                id = new JSONArray(ids).getString(0);
            } catch (JSONException ignored) {
            }
        }
        adId = CryptoUtil.decrypt(prefs.getString("adId", null), context);
        if (prefs.contains("adIdEnabled")) {
            // The false fallback is never used, since contains was checked first.
            adIdEnabled = prefs.getBoolean("adIdEnabled", false);
        }
    }

    private SharedPreferences getPreferences() {
        return context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public RestAdapter getRestAdapter() {
        return adapter;
    }

    public String getId() {
        return id;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String[] getSubscriptions() {
        return subscriptions;
    }

    public void setSubscriptions(String[] subscriptions) {
        this.subscriptions = subscriptions;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public String getAdId() {
        return adId;
    }

    /** The advertising id is kept, so later installations of this app carry it too. */
    public void setAdId(String adId) {
        this.adId = adId;
        // The field changes at once; apply writes the encrypted value to disk asynchronously.
        getPreferences().edit().putString("adId", CryptoUtil.encrypt(adId, context)).apply();
    }

    public Boolean getAdIdEnabled() {
        return adIdEnabled;
    }

    public void setAdIdEnabled(boolean adIdEnabled) {
        this.adIdEnabled = adIdEnabled;
        // Stored as a plain boolean, unlike the encrypted adId.
        getPreferences().edit().putBoolean("adIdEnabled", adIdEnabled).apply();
    }

    /**
     * Unlike the tag and event calls, this one posts for the installationId argument rather than
     * the restored id.
     */
    public void userInfo(String installationId, HashMap<String, Object> userInfo, Callback<JSONObject> callback) {
        Map<String, Object> body = new HashMap<String, Object>();
        // A map {name=x} is sent as {"userInfo":{"name":"x"}}.
        body.put("userInfo", new JSONObject(userInfo));
        send(installationId, "userInfo", body, callback);
    }

    public void addTag(String[] tags, Callback<JSONObject> callback) {
        // Uses the id restored at construction; it is null when none was stored.
        send(id, "addTags", tagsBody(tags), callback);
    }

    public void removeTag(String[] tags, Callback<JSONObject> callback) {
        send(id, "removeTags", tagsBody(tags), callback);
    }

    public void events(Map<String, Object> data, Callback<JSONObject> callback) {
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("data", new JSONObject(data));
        send(id, "events", body, callback);
    }

    private static Map<String, Object> tagsBody(String[] tags) {
        Map<String, Object> body = new HashMap<String, Object>();
        // Tags a and b become {"tags":["a","b"]}.
        body.put("tags", new JSONArray(java.util.Arrays.asList(tags)));
        return body;
    }

    /**
     * Builds the path here instead of going through a ModelRepository: id i1 and method addTags
     * give installations/i1/addTags. The callback runs on RestAdapter's pool thread.
     */
    private void send(String installationId, String method, Map<String, Object> body, Callback<JSONObject> callback) {
        if (installationId == null) {
            callback.onFailure(new Throwable("The installation is not registered yet"));
            return;
        }
        adapter.requestInBackground("POST", "installations/" + installationId + "/" + method, body, callback);
    }
}
