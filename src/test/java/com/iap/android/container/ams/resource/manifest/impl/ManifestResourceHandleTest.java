/*
 * Tests ManifestResourceHandle against a local HTTP server on a free port. The server counts
 * requests per path and serves two identical manifests, one unparsable manifest, a large PNG, text
 * for other /app/ files and 404 for everything else. Preload outcomes reach a registered observer,
 * which queues start, finish and error lines; next() reads them with a five-second wait. cached()
 * and the summarised flag are polled because subfiles are cached on other threads. The shared
 * resource cache and task monitor are read directly to check what each preload stored and
 * recorded.
 */
package com.iap.android.container.ams.resource.manifest.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.WebResourceResponse;

import com.iap.android.container.ams.resource.ResourceManager;
import com.iap.android.container.ams.resource.http.model.HttpResponse;
import com.iap.android.container.ams.resource.manifest.IManifestResourceObserver;
import com.iap.android.container.ams.resource.manifest.ManifestTaskMonitorManager;
import com.iap.android.container.ams.resource.utils.FileUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ManifestResourceHandleTest {
    /**
     * Per-path request counts, updated from server threads, show which files are fetched again.
     */
    private final Map<String, AtomicInteger> requests = new ConcurrentHashMap<>();
    /**
     * Observer callbacks can arrive from background threads, so they go into a blocking queue in
     * arrival order.
     */
    private final BlockingQueue<String> heard = new LinkedBlockingQueue<>();
    private final ManifestResourceHandle handle = new ManifestResourceHandle();
    private HttpServer server;
    private String base;

    private final IManifestResourceObserver observer = new IManifestResourceObserver() {
        @Override
        public void onLoadStart(String url) {
            heard.add("start " + url);
        }

        @Override
        public void onLoadFinish(String url) {
            heard.add("finish " + url);
        }

        @Override
        public void onLoadError(String url, String message) {
            heard.add("error " + url);
        }
    };

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system choose a free port, and base is built from the bound port after
        // start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.computeIfAbsent(path, k -> new AtomicInteger()).incrementAndGet();
            String body = null;
            if (path.equals("/app/index.html.manifest.json") || path.equals("/shop/manifest.json")) {
                // Both manifests list a.js and gone.css as sync and b.png as async, with a
                // 600-second max-age. gone.css gets a 404 because the last branch skips names
                // containing "gone".
                body = "{\"offlineResource\":{\"sync\":[\"" + base + "/app/a.js\",\"" + base + "/app/gone.css\"],"
                        + "\"async\":[\"" + base + "/app/b.png\"],\"cacheControl\":\"max-age=600\"}}";
            } else if (path.equals("/bad.html.manifest.json")) {
                body = "not a manifest";
            } else if (path.endsWith(".png")) {
                // A 70,000-byte body, used to check that a large cached response reads back whole.
                body = "x".repeat(70_000);
            } else if (path.startsWith("/app/") && !path.contains("gone")) {
                body = "content of " + path;
            }
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("content-type", "text/plain; charset=utf-8");
            // The server sends no-store, so any max-age found on a cached entry must come from the
            // manifest.
            exchange.getResponseHeaders().set("cache-control", "no-store");
            // A length of -1 tells HttpServer there is no body, and the following write then sends
            // nothing.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        handle.registerObserver(observer);
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private String next() throws InterruptedException {
        // Returns null if nothing arrives within five seconds, which fails the equality checks
        // that use it.
        return heard.poll(5, TimeUnit.SECONDS);
    }

    private static WebResourceResponse cached(String url) throws InterruptedException {
        // Polls up to 100 times at 50 ms, about five seconds, then returns whatever the cache
        // holds, which may be null.
        for (int i = 0; i < 100 && ResourceManager.getInstance().getResourceCache().getResource(url) == null; i++) {
            Thread.sleep(50);
        }
        return ResourceManager.getInstance().getResourceCache().getResource(url);
    }

    @Test
    public void pageUrlsPreloadTheirManifestsSubFilesIntoTheCache() throws Exception {
        String manifest = base + "/app/index.html.manifest.json";
        // As the expected URLs show, the fragment and query are dropped and .manifest.json is
        // appended to an .html path, while /shop later maps to /shop/manifest.json. The file URL
        // fails first with an error.
        handle.manifestPreload(List.of("file:///nowhere/page.html", base + "/app/index.html#/cart?from=home"), true);
        assertEquals("error file:///nowhere/page.html.manifest.json", next());
        assertEquals("start " + manifest, next());
        assertEquals("finish " + manifest, next());
        WebResourceResponse script = cached(base + "/app/a.js");
        assertEquals("text/plain", script.getMimeType());
        assertEquals("utf-8", script.getEncoding());
        // The header value comes from the manifest and appears under exactly one key, whatever its
        // case.
        assertEquals("max-age=600", script.getResponseHeaders().get("Cache-Control"));
        assertEquals(1, script.getResponseHeaders().keySet().stream().filter("Cache-Control"::equalsIgnoreCase).count());
        assertEquals(200, script.getStatusCode());
        assertEquals("OK", script.getReasonPhrase());
        Map<String, String> text = Map.of("Content-Type", "text/plain; charset=utf-8");
        // A 204 and a 304 response are both offered to the cache, and the 304 is then read back
        // with status 200.
        handle.cacheResponse(base + "/h2.js", new HttpResponse(204, "", text, new byte[0]), null);
        handle.cacheResponse(base + "/moved.js", new HttpResponse(304, "Not Modified", text, new byte[0]), null);
        assertEquals(200, ResourceManager.getInstance().getResourceCache().getResource(base + "/moved.js").getStatusCode());
        cached(base + "/app/b.png");
        for (int i = 0; i < 3; i++) {
            // Each of the three reads sees all 70,000 bytes, so reading one response does not
            // drain the next.
            assertEquals(70_000, ResourceManager.getInstance().getResourceCache().getResource(base + "/app/b.png").getData().readAllBytes().length);
        }
        assertNull(ResourceManager.getInstance().getResourceCache().getResource(base + "/app/gone.css"));
        // Waits for the task to be summarised, after which the subfile map records false for the
        // 404 file and true for the fetched one.
        for (int i = 0; i < 100 && !ManifestTaskMonitorManager.tasks.get(manifest).summarised; i++) {
            Thread.sleep(50);
        }
        assertEquals(false, ManifestTaskMonitorManager.tasks.get(manifest).subFiles.get(base + "/app/gone.css"));
        assertEquals(true, ManifestTaskMonitorManager.tasks.get(manifest).subFiles.get(base + "/app/a.js"));

        // The second manifest lists the same files. a.js comes from the cache, so it has only one
        // request in total, while gone.css was never cached and is requested again.
        handle.manifestPreload(List.of(base + "/shop?from=home"), true);
        assertEquals("start " + base + "/shop/manifest.json", next());
        assertEquals("finish " + base + "/shop/manifest.json", next());
        assertEquals(1, requests.get("/app/a.js").get());
        assertEquals(2, requests.get("/app/gone.css").get());
    }

    @Test
    public void badPageUrlsMissingAndUnparsableManifestsReachTheObservers() throws Exception {
        // The unparsable page URL errors with its own text. The other two errors may arrive in
        // either order, so they are matched as a set.
        handle.manifestPreload(List.of("no url at all", base + "/missing.html", base + "/bad.html"), true);
        assertEquals("error no url at all", next());
        List<String> errors = List.of(next(), next());
        assertTrue(errors.contains("error " + base + "/missing.html.manifest.json"));
        assertTrue(errors.contains("error " + base + "/bad.html.manifest.json"));
        // A manifest that returns 404 leaves its task status as "fail".
        assertEquals("fail", ManifestTaskMonitorManager.tasks.get(base + "/missing.html.manifest.json").manifestStatus);
    }

    @Test
    public void manifestUrlsAreFetchedAsGivenAndUnregisteredObserversHearNothing() throws Exception {
        // With false, the URL is used as given, as a manifest URL, and is fetched exactly once.
        handle.manifestPreload(List.of(base + "/shop/manifest.json"), false);
        assertEquals("start " + base + "/shop/manifest.json", next());
        assertEquals("finish " + base + "/shop/manifest.json", next());
        assertEquals(1, requests.get("/shop/manifest.json").get());
        for (int i = 0; i < 100 && !ManifestTaskMonitorManager.tasks.get(base + "/shop/manifest.json").summarised; i++) {
            Thread.sleep(50);
        }

        // After unregistering, the preload still runs (the server sees the manifest request), yet
        // nothing reaches the queue within 300 ms.
        handle.unRegisterObserver(observer);
        handle.manifestPreload(List.of(base + "/missing.html"), true);
        for (int i = 0; i < 100 && !requests.containsKey("/missing.html.manifest.json"); i++) {
            Thread.sleep(50);
        }
        assertNull(heard.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void contentTypeGivesMimeTypeAndCharsetInAnyCase() {
        // The header name matches in any case, quotes around the charset are removed and its case
        // is kept. A missing charset gives an empty string, and null headers give two empty
        // strings.
        assertArrayEquals(new String[]{"text/html", "UTF-8"}, FileUtil.getMimeAndEncoding(Map.of("CONTENT-TYPE", "text/html;Charset=\"UTF-8\"")));
        assertArrayEquals(new String[]{"image/png", ""}, FileUtil.getMimeAndEncoding(Map.of("Content-Type", "image/png")));
        assertArrayEquals(new String[]{"", ""}, FileUtil.getMimeAndEncoding(null));
    }
}
