package com.lorredex.push.b;

import com.lorredex.push.Callback;

import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The server's copy of an installation: a property map that is saved or destroyed over REST.
 */
public class InstallationModel {
    private final ModelRepository<?> repository;
    private final Map<String, Object> properties = new HashMap<String, Object>();

    InstallationModel(ModelRepository<?> repository) {
        this.repository = repository;
    }

    public String getId() {
        // Stored as any object; toString turns a numeric id such as 42 into "42".
        Object id = properties.get("id");
        return id == null ? null : id.toString();
    }

    public void putAll(Map<String, ?> values) {
        // The values may contain "id", and a model built with one is updated by save() rather than
        // created.
        properties.putAll(values);
    }

    /**
     * Creates the installation when it has no id yet, otherwise updates it. Blocks; call it off
     * the main thread. The id the server gives is kept.
     */
    public void save() throws IOException {
        String id = getId();
        // No id gives POST installations, which creates it; id "abc" gives PUT installations/abc.
        JSONObject saved = id == null
                ? repository.request("POST", null, properties)
                : repository.request("PUT", id, properties);
        // A response without an id, e.g. {}, throws and leaves the stored id as it was.
        String savedId = saved.optString("id", null);
        if (savedId == null) {
            throw new IOException("The server returned no installation id");
        }
        // Kept, so the next save() of this model is a PUT.
        properties.put("id", savedId);
    }

    /**
     * Deletes the installation on the server.
     */
    public void destroy(Callback<JSONObject> callback) {
        repository.requestInBackground("DELETE", getId(), null, callback);
    }
}
