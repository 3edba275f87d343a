package com.iap.android.container.ams.resource.http;

import android.util.Log;

import com.iap.android.container.ams.resource.http.model.HttpResponse;
import com.iap.android.container.ams.resource.protocol.IResourceDownLoaderCallback;
import com.iap.android.container.ams.resource.protocol.IResourceDownloader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fetches each URL in turn with a GET on a background thread, then calls onFinish once. An I/O
 * error or a status outside 2xx is a failure.
 */
public class HttpResourceDownloader implements IResourceDownloader {
    private static final String TAG = "HttpResourceDownloader";
    private final ExecutorService executor = Executors.newCachedThreadPool();

    @Override
    public void downLoadResourceFiles(final List<String> urls, final IResourceDownLoaderCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                for (String url : urls) {
                    if (callback.onSingleResourceShouldInterceptor(url)) {
                        continue;
                    }
                    HttpResponse response;
                    try {
                        response = fetch(url);
                    } catch (IOException e) {
                        Log.w(TAG, "download failed: " + url, e);
                        callback.onSingleResourceFail(url);
                        continue;
                    }
                    if (response.getStatusCode() / 100 == 2) {
                        callback.onSingleResourceSuccess(url, response);
                    } else {
                        Log.w(TAG, "download failed: " + url + " " + response.getStatusCode());
                        callback.onSingleResourceFail(url);
                    }
                }
                callback.onFinish();
            }
        });
    }

    private static HttpResponse fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            int status = connection.getResponseCode();
            Map<String, String> headers = new HashMap<>();
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                if (header.getKey() != null) {
                    headers.put(header.getKey(), String.join(", ", header.getValue()));
                }
            }
            InputStream body = status / 100 == 2 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            if (body != null) {
                try (InputStream in = body) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        data.write(buffer, 0, n);
                    }
                }
            }
            return new HttpResponse(status, connection.getResponseMessage(), headers, data.toByteArray());
        } finally {
            connection.disconnect();
        }
    }
}
