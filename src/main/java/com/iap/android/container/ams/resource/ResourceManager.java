/*
 * Single shared holder of one HTTP downloader and one in-memory cache, both created when the class
 * loads. Every caller of getInstance gets the same pair, so a resource saved through
 * getResourceCache is visible to all of them.
 */
package com.iap.android.container.ams.resource;

import com.iap.android.container.ams.resource.cache.MemoryResourceCache;
import com.iap.android.container.ams.resource.http.HttpResourceDownloader;
import com.iap.android.container.ams.resource.protocol.IResourceCache;
import com.iap.android.container.ams.resource.protocol.IResourceDownloader;

/**
 * Hands out the offline resources' downloader and cache.
 */
public final class ResourceManager {
    private static final ResourceManager INSTANCE = new ResourceManager();
    private final IResourceDownloader downloader = new HttpResourceDownloader();
    /**
     * The cache lives only as long as the process.
     */
    private final IResourceCache cache = new MemoryResourceCache();

    public static ResourceManager getInstance() {
        return INSTANCE;
    }

    public IResourceDownloader getResourceDownloader() {
        return downloader;
    }

    public IResourceCache getResourceCache() {
        return cache;
    }
}
