/*
 * Receives the start, finish and error of loading one URL, each keyed by that URL.
 */
package com.iap.android.container.ams.resource.manifest;

public interface IManifestResourceObserver {
    void onLoadStart(String url);

    void onLoadFinish(String url);

    void onLoadError(String url, String message);
}
