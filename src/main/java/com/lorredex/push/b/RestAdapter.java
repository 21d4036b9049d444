/*
 * Sends JSON requests to the push server. request builds the URL, headers and body, then turns the
 * response into a JSONObject or an IOException; requestInBackground runs it on AsyncTask's shared
 * pool. The access token and interceptor are plain fields read at each request, and
 * createRepository hands out repositories bound to this adapter.
 */
package com.lorredex.push.b;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.lorredex.push.Callback;
import com.lorredex.push.c.RequestInterceptor;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * JSON over HTTP(S) to the push server's REST API, rooted at baseUrl (ending in "/api/").
 */
public class RestAdapter {
    /**
     * Used for both connecting and each read, so a server silent for 15 seconds fails the request
     * with an IOException.
     */
    private static final int TIMEOUT_MS = 15000;

    private final Context context;
    private final String baseUrl;
    private String accessToken;
    private RequestInterceptor interceptor;

    public RestAdapter(Context context, String baseUrl) {
        this.context = context;
        this.baseUrl = baseUrl;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setRequestInterceptor(RequestInterceptor interceptor) {
        this.interceptor = interceptor;
    }

    /**
     * @return true when the device has a connected network.
     */
    public boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager counts as not connected.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public ModelRepository<InstallationModel> createRepository(String name) {
        return new ModelRepository<InstallationModel>(this, name);
    }

    /**
     * Sends one request and returns the response object. A status of 400 or more throws.
     */
    JSONObject request(String method, String path, Map<String, ?> body) throws IOException {
        // Plain concatenation adds no slash: base .../api/ plus installations/i1 gives
        // .../api/installations/i1.
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Headers are gathered in a map first so the interceptor can add, replace or remove
            // any of them, including the access token.
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("Accept", "application/json");
            if (accessToken != null) {
                headers.put("X-Access-Token", accessToken);
            }
            if (interceptor != null) {
                interceptor.intercept(headers);
            }
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            // Without a body nothing is written and no Content-Type is set; since it is set after
            // the interceptor runs, the interceptor cannot change it.
            if (body != null) {
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(new JSONObject(body).toString().getBytes(StandardCharsets.UTF_8));
                } finally {
                    out.close();
                }
            }
            int code = connection.getResponseCode();
            // Statuses of 400 or more read the error stream, which can be null; read then returns
            // an empty string, so the message ends in ": ".
            String text = read(code < 400 ? connection.getInputStream() : connection.getErrorStream());
            if (code >= 400) {
                throw new IOException("HTTP " + code + " for " + method + " " + path + ": " + text);
            }
            // An empty body, e.g. from a 204, becomes an empty object.
            return text.isEmpty() ? new JSONObject() : new JSONObject(text);
        } catch (JSONException e) {
            throw new IOException("Unreadable response for " + method + " " + path, e);
        } finally {
            // Runs on every path, including thrown exceptions.
            connection.disconnect();
        }
    }

    /**
     * Sends the request on the shared thread pool and reports to the callback on that thread.
     */
    void requestInBackground(final String method, final String path, final Map<String, ?> body,
                             final Callback<JSONObject> callback) {
        // Both the request and the callback run on the pool thread, never the caller's, so UI work
        // in a callback has to be moved to the main thread.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject response;
                try {
                    response = request(method, path, body);
                } catch (IOException e) {
                    callback.onFailure(e);
                    return;
                }
                callback.onSuccess(response);
            }
        });
    }

    /**
     * Copies the stream in 4096-byte chunks and decodes it as UTF-8 whatever charset the server
     * declares, closing the stream afterwards.
     */
    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
