/*
 * Parses manifest JSON into a list of sync URLs, a list of async URLs and a cache-control string.
 * parseConfig returns null for text that is not valid JSON or lacks an offlineResource object.
 */
package com.iap.android.container.ams.resource.manifest.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A manifest: {"offlineResource": {"sync": [urls], "async": [urls], "cacheControl": "..."}}.
 */
public class ManifestConfig {
    public static class OfflineResource {
        public List<String> sync;
        public List<String> async;
        public String cacheControl;
    }

    private final OfflineResource offlineResource = new OfflineResource();

    public OfflineResource getOfflineResource() {
        return offlineResource;
    }

    /** Null for text that is not a manifest. */
    public static ManifestConfig parseConfig(String json) {
        try {
            // getJSONObject throws when offlineResource is missing or is not an object, and the
            // catch turns that into null.
            JSONObject resource = new JSONObject(json).getJSONObject("offlineResource");
            ManifestConfig config = new ManifestConfig();
            // A missing sync or async array leaves that list null rather than empty.
            config.offlineResource.sync = urls(resource.optJSONArray("sync"));
            config.offlineResource.async = urls(resource.optJSONArray("async"));
            config.offlineResource.cacheControl = resource.optString("cacheControl", null);
            return config;
        } catch (Exception e) {
            return null;
        }
    }

    private static List<String> urls(JSONArray array) throws Exception {
        if (array == null) {
            return null;
        }
        List<String> urls = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            // A number element is turned into its text. A null element throws, so the whole
            // manifest parses to null.
            urls.add(array.getString(i));
        }
        return urls;
    }
}
