package com.iap.android.container.ams.resource.protocol;

import android.webkit.WebResourceResponse;

public interface IResourceCache {
    /** Null when the URL is not cached. */
    WebResourceResponse getResource(String url);

    void saveResource(String url, WebResourceResponse response);
}
