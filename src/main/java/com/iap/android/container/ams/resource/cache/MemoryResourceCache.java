package com.iap.android.container.ams.resource.cache;

import android.webkit.WebResourceResponse;

import com.iap.android.container.ams.resource.protocol.IResourceCache;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the preloaded responses in memory, by URL.
 */
public class MemoryResourceCache implements IResourceCache {
    private final ConcurrentHashMap<String, WebResourceResponse> responses = new ConcurrentHashMap<>();

    @Override
    public WebResourceResponse getResource(String url) {
        return responses.get(url);
    }

    @Override
    public void saveResource(String url, WebResourceResponse response) {
        responses.put(url, response);
    }
}
