/*
 * Starts fetching the URLs and reports each result, then the end, through the callback.
 */
package com.iap.android.container.ams.resource.protocol;

import java.util.List;

public interface IResourceDownloader {
    void downLoadResourceFiles(List<String> urls, IResourceDownLoaderCallback callback);
}
