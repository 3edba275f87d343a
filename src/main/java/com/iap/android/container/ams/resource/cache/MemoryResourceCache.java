package com.iap.android.container.ams.resource.cache;

import android.util.Log;
import android.util.Pair;
import android.webkit.WebResourceResponse;

import com.iap.android.container.ams.resource.protocol.IResourceCache;
import com.iap.android.container.ams.resource.utils.FileUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the preloaded responses in memory, by URL, each with its whole body. The saved response's
 * stream is read once, on save; every getResource gives a new response that reads the whole body.
 */
public class MemoryResourceCache implements IResourceCache {
    private static final String TAG = "MemoryResourceCache";
    private final ConcurrentHashMap<String, Pair<WebResourceResponse, byte[]>> responses = new ConcurrentHashMap<>();

    @Override
    public WebResourceResponse getResource(String url) {
        Pair<WebResourceResponse, byte[]> saved = responses.get(url);
        if (saved == null) {
            return null;
        }
        WebResourceResponse response = saved.first;
        return new WebResourceResponse(response.getMimeType(), response.getEncoding(), response.getStatusCode(),
                response.getReasonPhrase(), response.getResponseHeaders(), new ByteArrayInputStream(saved.second));
    }

    @Override
    public void saveResource(String url, WebResourceResponse response) {
        try {
            responses.put(url, Pair.create(response, FileUtil.readAll(response.getData())));
        } catch (IOException e) {
            Log.w(TAG, "not cached: " + url, e);
        }
    }
}
