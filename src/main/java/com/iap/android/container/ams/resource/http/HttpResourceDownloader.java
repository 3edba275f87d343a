/*
 * Downloads a list of URLs one after another on a TaskExecutor thread. Before each URL it asks the
 * callback whether to skip it, then reports that URL's success or failure. onFinish follows the
 * loop. fetch issues a plain GET with HttpURLConnection and gathers the status, headers and whole
 * body into an HttpResponse before disconnecting.
 */
package com.iap.android.container.ams.resource.http;

import android.text.TextUtils;
import android.util.Log;

import com.iap.android.container.ams.resource.http.model.HttpResponse;
import com.iap.android.container.ams.resource.protocol.IResourceDownLoaderCallback;
import com.iap.android.container.ams.resource.protocol.IResourceDownloader;
import com.iap.android.container.ams.resource.utils.FileUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import r5.TaskExecutor;

/**
 * Fetches each URL in turn with a GET on a background thread, then calls onFinish once. A URL that
 * can't be fetched, for whatever reason, or a status outside 2xx is that URL's failure.
 */
public class HttpResourceDownloader implements IResourceDownloader {
    private static final String TAG = "HttpResourceDownloader";

    @Override
    public void downLoadResourceFiles(final List<String> urls, final IResourceDownLoaderCallback callback) {
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                for (String url : urls) {
                    // A URL the callback intercepts gets neither a success nor a fail call.
                    if (callback.onSingleResourceShouldInterceptor(url)) {
                        continue;
                    }
                    HttpResponse response;
                    try {
                        response = fetch(url);
                    } catch (Exception e) {
                        Log.w(TAG, "download failed: " + url, e);
                        callback.onSingleResourceFail(url);
                        continue;
                    }
                    // Integer division keeps 200 to 299: 204/100 is 2 and passes, while 304/100 is
                    // 3 and fails.
                    if (response.getStatusCode() / 100 == 2) {
                        callback.onSingleResourceSuccess(url, response);
                    } else {
                        Log.w(TAG, "download failed: " + url + " " + response.getStatusCode());
                        callback.onSingleResourceFail(url);
                    }
                }
                // onFinish runs on the same background thread even when every URL failed or was
                // skipped. It is reached only if no callback throws inside the loop.
                callback.onFinish();
            }
        });
    }

    private static HttpResponse fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // getResponseCode sends the request and reads the status line.
            int status = connection.getResponseCode();
            // Names are matched in any case, so a header put under another spelling replaces it.
            Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                // HttpURLConnection lists the status line under a null key; skipping it keeps only
                // real headers.
                if (header.getKey() != null) {
                    // Repeated headers join into one value; for example, two Set-Cookie lines
                    // become "a=1, b=2".
                    headers.put(header.getKey(), TextUtils.join(", ", header.getValue()));
                }
            }
            // For a non-2xx status getInputStream would throw, so the error stream is read
            // instead. It may be null when there is no body, which yields an empty array.
            InputStream body = status / 100 == 2 ? connection.getInputStream() : connection.getErrorStream();
            byte[] data = body == null ? new byte[0] : FileUtil.readAll(body);
            return new HttpResponse(status, connection.getResponseMessage(), headers, data);
        } finally {
            // disconnect runs whether reading succeeded or threw, after the body is already in
            // memory.
            connection.disconnect();
        }
    }
}
