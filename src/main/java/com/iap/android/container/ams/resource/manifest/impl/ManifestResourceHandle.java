/*
 * Turns page URLs into manifest URLs, downloads each manifest, and caches every file the manifest
 * lists so it can later be served as a WebResourceResponse. manifestPreload is the entry point:
 * each parsed manifest feeds its sync list to loadSync and its async list to loadAsync, and both
 * save each downloaded file through cacheResponse into the shared resource cache. Both loaders
 * report progress to ManifestTaskMonitorManager, and the interceptor callback checks whether the
 * cache already holds a file. The observers list is shared state: manifestPreload and loadSync
 * notify it, but loadAsync never does.
 */
package com.iap.android.container.ams.resource.manifest.impl;

import android.annotation.TargetApi;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebResourceResponse;

import com.iap.android.container.ams.resource.ResourceManager;
import com.iap.android.container.ams.resource.http.model.HttpResponse;
import com.iap.android.container.ams.resource.manifest.IManifestResourceObserver;
import com.iap.android.container.ams.resource.manifest.ManifestTaskMonitorManager;
import com.iap.android.container.ams.resource.manifest.model.ManifestConfig;
import com.iap.android.container.ams.resource.protocol.IResourceCache;
import com.iap.android.container.ams.resource.protocol.IResourceDownLoaderCallback;
import com.iap.android.container.ams.resource.protocol.IResourceDownloader;
import com.iap.android.container.ams.resource.protocol.IResourceHandle;
import com.iap.android.container.ams.resource.utils.FileUtil;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 离线化资源处理器具体实现
 */

public class ManifestResourceHandle implements IResourceHandle {


    /**
     * 监听类
     */
    public List<IManifestResourceObserver> observers = new ArrayList<>();


    /**
     * 异步加载
     *
     * @param url      URL
     * @param urls     需加载的subfiles的URL
     * @param cacheCon 离线化的cache-control配置
     */
    public final void loadAsync(final String url, final List<String> urls, final String cacheCon) {
        // The downloader and cache come from the ResourceManager singleton at call time, not from
        // fields, so this method uses whichever instances are current then.
        IResourceDownloader downloader = ResourceManager.getInstance().getResourceDownloader();
        final IResourceCache resourceCache = ResourceManager.getInstance().getResourceCache();
        // Unlike loadSync, this path sends observers no start, finish or error events; its
        // progress reaches only ManifestTaskMonitorManager.
        downloader.downLoadResourceFiles(urls, new IResourceDownLoaderCallback() {
            @Override
            public void onSingleResourceFail(String fileUrl) {
                ManifestTaskMonitorManager.onAsyncSubFileError(url, fileUrl);
            }

            @Override
            public void onSingleResourceSuccess(String fileUrl, HttpResponse httpResponse) {
                ManifestTaskMonitorManager.onSingleAsyncSubFileSuccess(url, fileUrl);

                // The file is cached under its own fileUrl, the same key the interceptor checks,
                // so a later run finds it already cached.
                cacheResponse(fileUrl, httpResponse, cacheCon);
            }

            @Override
            public boolean onSingleResourceShouldInterceptor(String fileUrl) {
                // Answers true exactly when the shared cache already has an entry for fileUrl.
                return resourceCache.getResource(fileUrl) != null;
            }

            @Override
            public void onFinish() {
                // Receives the whole requested list, including files that failed or were already
                // cached.
                ManifestTaskMonitorManager.onAsyncSubFilesEnd(url, urls);

            }
        });
    }

    /**
     * 同步加载
     *
     * @param url      URL
     * @param urls     需加载的subfiles的URL
     * @param cacheCon 离线化的cache-control配置
     */

    public final void loadSync(final String url, final List<String> urls, final String cacheCon) {

        IResourceDownloader downloader = ResourceManager.getInstance().getResourceDownloader();
        final IResourceCache resourceCache = ResourceManager.getInstance().getResourceCache();
        // onLoadStart is sent before the download begins and is paired with onLoadFinish in
        // onFinish below.
        for (IManifestResourceObserver observer : observers) {
            observer.onLoadStart(url);
        }
        downloader.downLoadResourceFiles(urls, new IResourceDownLoaderCallback() {
            @Override
            public void onSingleResourceFail(String fileUrl) {
                // A single file failing reaches only the monitor; observers are not told which
                // file failed.
                ManifestTaskMonitorManager.onSyncSubFileError(url, fileUrl);
            }

            @Override
            public void onSingleResourceSuccess(String fileUrl, HttpResponse httpResponse) {
                ManifestTaskMonitorManager.onSingleSyncSubFileSuccess(url, fileUrl);
                cacheResponse(fileUrl, httpResponse, cacheCon);
            }

            @Override
            public boolean onSingleResourceShouldInterceptor(String fileUrl) {
                return resourceCache.getResource(fileUrl) != null;
            }

            @Override
            public void onFinish() {

                // onLoadFinish is sent however many files failed, so it means the batch is done,
                // not that it succeeded.
                for (IManifestResourceObserver observer : observers) {
                    observer.onLoadFinish(url);
                }
                ManifestTaskMonitorManager.onSyncSubFilesEnd(url, urls);
            }
        });
    }

    /**
     * @param urls              默认为H5链接的urlList
     * @param convertToManifest 是否转换为Manifest文件地址
     */
    public void manifestPreload(List<String> urls, boolean convertToManifest) {
        IResourceDownloader downloader = ResourceManager.getInstance().getResourceDownloader();
        // Without conversion, the given URLs are downloaded directly as manifest addresses.
        if (convertToManifest) {
            if (urls != null && !urls.isEmpty()) {
                List<String> manifestUrls = new ArrayList<>();
                for (String url : urls) {
                    if (TextUtils.isEmpty(url)) {
                        continue;
                    }
                    try {
                        String TextUrl;
                        // The query and fragment are removed first, so
                        // ".../app/index.html?x=1#top" becomes ".../app/index.html".
                        if (url.contains("?") || url.contains("#")) {
                            TextUrl = url.split("[?#]")[0];
                        } else {
                            TextUrl = url;
                        }
                        URL u = new URL(TextUrl);
                        String path = u.getPath();
                        // The last path segment decides the form: "index.html" has a dot, giving
                        // ".../index.html.manifest.json"; ".../app/home" gives
                        // ".../app/home/manifest.json"; a trailing slash leaves the segment empty,
                        // giving ".../app//manifest.json".
                        String lastPath = path.substring(path.lastIndexOf('/') + 1);
                        if (lastPath.contains(".")) {
                            manifestUrls.add(TextUrl + ".manifest.json");
                        } else {
                            manifestUrls.add(TextUrl + "/manifest.json");
                        }

                    } catch (Exception ex) {
                        // A URL that java.net.URL cannot parse, for example one with no protocol,
                        // is reported to observers with the original string and left out of the
                        // list.
                        for (IManifestResourceObserver observer : observers) {
                            observer.onLoadError(url, "h5 Url is not valid, url = " + url);
                        }
                    }
                }
                // If every entry was empty or invalid, manifestUrls is empty and the guard below
                // skips the download.
                urls = manifestUrls;
            } else {
                // A null or empty input with conversion on downloads nothing and notifies nobody.
                urls = null;
            }
        }

        if (urls != null && !urls.isEmpty()) {
            downloader.downLoadResourceFiles(urls, new IResourceDownLoaderCallback() {
                @Override
                public void onFinish() {
                }

                @Override
                public void onSingleResourceFail(String url) {
                    for (IManifestResourceObserver observer : observers) {
                        observer.onLoadError(url, "download manifest file error, url = " + url);
                    }
                    ManifestTaskMonitorManager.onManifestDataFail(url);
                }

                @Override
                public boolean onSingleResourceShouldInterceptor(String url) {
                    // The monitor's start event for each manifest is raised from this hook, and
                    // returning false means a manifest is never treated as cached, so it is
                    // fetched again on every preload.
                    ManifestTaskMonitorManager.onManifestDataStart(url);
                    return false;
                }

                @Override
                public void onSingleResourceSuccess(String url, HttpResponse httpResponse) {
                    // Success is recorded before the body is checked, so an empty or unparseable
                    // manifest still counts as downloaded for the monitor.
                    ManifestTaskMonitorManager.onManifestDataSuccess(url);
                    if (httpResponse.getData() == null) {
                        // A null body ends silently, with no observer error, unlike a parse
                        // failure.
                        return;
                    }
                    // The bytes are decoded with the platform default charset.
                    String data = new String(httpResponse.getData());
                    ManifestConfig manifestConfig = ManifestConfig.parseConfig(data);
                    if (manifestConfig == null) {
                        for (IManifestResourceObserver observer : observers) {
                            observer.onLoadError(url, "parse manifestConfig error, url = " + url);
                        }
                        return;
                    }

                    // Here url is the manifest URL, and it stays the key for all subfile events
                    // logged below.
                    ManifestTaskMonitorManager.onSubFilesStart(url, manifestConfig.getOfflineResource().sync, manifestConfig.getOfflineResource().async);

                    String cacheCon = manifestConfig.getOfflineResource().cacheControl;
                    // The sync list is started before the async list, and both use the same
                    // cache-control value from the manifest.
                    if (manifestConfig.getOfflineResource().sync != null) {
                        loadSync(url, manifestConfig.getOfflineResource().sync, cacheCon);
                    }
                    if (manifestConfig.getOfflineResource().async != null) {
                        loadAsync(url, manifestConfig.getOfflineResource().async, cacheCon);
                    }
                }
            });
        }
    }

    /**
     * Left empty; preloading happens through manifestPreload instead.
     */
    @Override
    public void preload() {

    }

    /**
     * 注册监听回调
     *
     * @param observer IManifestResourceObserver
     */
    public void registerObserver(IManifestResourceObserver observer) {
        if (observer != null) {
            // Null is ignored, but duplicates are not: an observer added twice is notified twice.
            observers.add(observer);
        }
    }

    /**
     * 取消监听回调
     *
     * @param observer IManifestResourceObserver
     */
    public void unRegisterObserver(IManifestResourceObserver observer) {
        if (observer != null) {
            // ArrayList.remove removes only the first matching entry, so a twice-registered
            // observer needs two calls.
            observers.remove(observer);
        }
    }

    /**
     * 缓存response到缓存管理器中
     *
     * @param url                   url
     * @param responseWithByteArray 缓存response
     * @param cacheCon              离线化的cache-control配置
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public final void cacheResponse(String url, HttpResponse responseWithByteArray, String cacheCon) {
        String[] mimeAndEncoding = FileUtil.getMimeAndEncoding(responseWithByteArray.getHeaders());
        String mimeType = mimeAndEncoding[0];
        String encoding = mimeAndEncoding[1];

        // A response with no MIME type or no encoding is not cached at all, and no error is
        // reported.
        if (!TextUtils.isEmpty(mimeType) && !TextUtils.isEmpty(encoding)) {
            ByteArrayInputStream byteArrayInputStream =
                    new ByteArrayInputStream(responseWithByteArray.getData());
            WebResourceResponse webResourceResponse = new WebResourceResponse(mimeType, encoding,
                    byteArrayInputStream);
            Map<String, String> headers = responseWithByteArray.getHeaders();
            if (headers == null) {
                headers = new HashMap<>();
            }
            if (!TextUtils.isEmpty(cacheCon)) {
                // The manifest value replaces a server header stored under exactly
                // "Cache-Control"; a key with different case, such as "cache-control", stays
                // beside it.
                headers.put("Cache-Control", cacheCon);
            }
            // setResponseHeaders and setStatusCodeAndReasonPhrase exist only from API 21;
            // @TargetApi only silences lint and adds no runtime check.
            webResourceResponse.setResponseHeaders(headers);

            // If the status or the reason phrase is missing, the response falls back to 200 OK, and
            // so it does for an empty phrase or a 3xx status, which the platform rejects. It also
            // rejects codes below 100 or above 599.
            if (responseWithByteArray.getStatusCode() != null && !TextUtils.isEmpty(responseWithByteArray.getReasonPhrase())
                    && responseWithByteArray.getStatusCode() / 100 != 3) {
                webResourceResponse.setStatusCodeAndReasonPhrase(responseWithByteArray.getStatusCode(), responseWithByteArray.getReasonPhrase());
            } else {
                webResourceResponse.setStatusCodeAndReasonPhrase(200, "OK");
            }
            // The entry is keyed by the file URL, matching the lookups made by both loaders'
            // interceptor callbacks.
            ResourceManager.getInstance().getResourceCache().saveResource(url, webResourceResponse);
        }
    }
}
