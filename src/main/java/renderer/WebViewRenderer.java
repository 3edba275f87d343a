/*
 * Builds one RoundedWebView per renderer the first time it is needed and wires its page and
 * progress events to the container. It gives the page a PageBridge, registers the view in
 * WebViewRegistry, and then loads the bundle's url by GET or POST. The container and the
 * NavigationHost are looked up by type in callbacks on every use, so they can be set or removed
 * later and the WebView's clients see the change.
 */
package renderer;

import android.app.Activity;
import android.graphics.Bitmap;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import bridge.PageBridge;

import bundle.WebViewRenderBundle;

import container.RenderCallback;
import container.WebActivityCallbacks;
import container.WebViewHolder;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentHashMap;

import navigation.NavigationHost;

import webviews.WebViewRegistry;
import webviews.WebViewWeakListener;

import widget.RoundedWebView;

/**
 * Makes the page's WebView, loads the bundle's url in it, and reports the page to the container.
 */
public class WebViewRenderer {
    private final Activity activity;
    private final WebViewRenderBundle bundle;
    /**
     * obtainWebViewHolder fills in listener and render fills in callback.
     */
    public final WebViewRenderState renderState = new WebViewRenderState();
    /** Exists from creation; obtainWebViewHolder fills in its webView. */
    public final WebViewHolder webViewHolder = new WebViewHolder();
    /** The container's WebActivityCallbacks and NavigationHost by type; cleared on destroy. */
    public final ConcurrentHashMap<Class<?>, Object> callbacks = new ConcurrentHashMap<>();

    public WebViewRenderer(Activity activity, WebActivityCallbacks callbacks, WebViewRenderBundle bundle) {
        this.activity = activity;
        this.bundle = bundle;
        // Keyed by type so that container() can find it. ConcurrentHashMap rejects null values, so
        // callbacks must not be null.
        this.callbacks.put(WebActivityCallbacks.class, callbacks);
    }

    public final WebActivityCallbacks container() {
        return (WebActivityCallbacks) callbacks.get(WebActivityCallbacks.class);
    }

    public final NavigationHost host() {
        return (NavigationHost) callbacks.get(NavigationHost.class);
    }

    /**
     * Replaces any earlier host. Until this is called, host() returns null.
     */
    public final void attach(NavigationHost host) {
        callbacks.put(NavigationHost.class, host);
    }

    public final WebViewHolder obtainWebViewHolder() {
        // Repeat calls return the same WebView, so render and any fragment that holds this holder
        // share a single view.
        if (webViewHolder.webView != null) {
            return webViewHolder;
        }
        RoundedWebView webView = new RoundedWebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Each client callback checks container() again, because the entry may already be
                // gone by the time the page reports.
                if (container() != null) {
                    container().showProgressBar();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (container() != null) {
                    container().hideProgressBar();
                }
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (container() != null) {
                    container().setLoadingProgress(newProgress);
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                if (container() != null) {
                    container().setTitle(title, false);
                }
            }
        });
        // Holds the view only weakly, so this listener does not keep a discarded page alive.
        renderState.listener = new WebViewWeakListener(webView);
        // Only one PageBridge is exposed per WebView, because this code runs once per renderer.
        webView.addJavascriptInterface(new PageBridge(this, webView), PageBridge.NAME);
        WebViewRegistry.register(webView);
        webViewHolder.webView = webView;
        return webViewHolder;
    }

    /**
     * Loads bundle.url, posting postParams when startMethod is POST, then calls onReady.
     */
    public final void render(RenderCallback callback) {
        // Stored before the load starts, so the callback is in place by the time the page begins
        // reporting.
        renderState.callback = callback;
        WebView webView = obtainWebViewHolder().webView;
        // Any case of POST, such as post, sends a POST. Every other value, null included, loads by
        // GET.
        if ("POST".equalsIgnoreCase(bundle.startMethod)) {
            // A null postParams sends an empty body, and the body is encoded as UTF-8 bytes.
            String params = bundle.postParams == null ? "" : bundle.postParams;
            webView.postUrl(bundle.url, params.getBytes(StandardCharsets.UTF_8));
        } else {
            webView.loadUrl(bundle.url);
        }
        // onReady fires as soon as the load has started, not when the page finishes; the finish is
        // reported to the container through onPageFinished instead.
        callback.onReady();
    }
}
