// Stand-in for Google Play services' InstanceID (play-services-iid, not available here): hands out
// a token made for this app install, per authorized entity and scope, kept until deleted.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.IOException;
import java.security.SecureRandom;

public class InstanceID {
    private final SharedPreferences tokens;

    private InstanceID(Context context) {
        tokens = context.getSharedPreferences("com.google.android.gms.iid.InstanceID", Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context.getApplicationContext());
    }

    /**
     * Tokens here are random local strings kept in SharedPreferences, whereas the real InstanceID
     * obtains them from Google's servers.
     */
    public String getToken(String authorizedEntity, String scope) throws IOException {
        String key = key(authorizedEntity, scope);
        synchronized (InstanceID.class) {
            String token = tokens.getString(key, null);
            if (token == null) {
                byte[] bytes = new byte[32];
                new SecureRandom().nextBytes(bytes);
                token = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
                tokens.edit().putString(key, token).commit();
            }
            return token;
        }
    }

    public void deleteToken(String authorizedEntity, String scope) throws IOException {
        String key = key(authorizedEntity, scope);
        synchronized (InstanceID.class) {
            tokens.edit().remove(key).commit();
        }
    }

    private static String key(String authorizedEntity, String scope) throws IOException {
        if (authorizedEntity == null || authorizedEntity.isEmpty() || scope == null || scope.isEmpty()) {
            throw new IOException("INVALID_PARAMETERS");
        }
        return authorizedEntity + "|" + scope;
    }
}
