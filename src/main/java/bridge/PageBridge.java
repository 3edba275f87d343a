package bridge;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import common.TagLogger;

import container.WebActivityCallbacks;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import navigation.NavigationHost;

import org.json.JSONObject;

import renderer.WebViewRenderer;

import webviews.WebViewListener;
import webviews.WebViewRegistry;

/**
 * The JavaScript interface object on each page, as window.NativeBridge. The page registers the
 * events it handles, answers dispatched events, and calls the container through it. Every call runs
 * on the main thread; after the container is destroyed, calls do nothing and return defaults.
 */
public final class PageBridge {
    public static final String NAME = "NativeBridge";
    private final WebViewRenderer renderer;
    private final String instanceId;

    public PageBridge(WebViewRenderer renderer, WebView webView) {
        this.renderer = renderer;
        this.instanceId = WebBridge.instanceId(webView);
    }

    @JavascriptInterface
    public void register(final String event) {
        WebViewListener listener = renderer.renderState.listener;
        // onDestroy clears the listener; a page's register after that does nothing.
        if (listener != null) {
            WebBridge.getInstance().register(instanceId, event);
            WebViewRegistry.addListener(event, listener);
        }
    }

    @JavascriptInterface
    public void answer(final String callId, final String result, final boolean handled) {
        onMain(() -> {
            JSONObject json = result == null ? null : new JSONObject(result);
            WebBridge.getInstance().answer(instanceId, callId, json, handled);
            return null;
        }, null);
    }

    @JavascriptInterface
    public void setTitle(final String title, final boolean force) {
        on(WebActivityCallbacks.class, c -> c.setTitle(title, force));
    }

    @JavascriptInterface
    public void setTitleColor(final int color, final boolean useWhite) {
        on(WebActivityCallbacks.class, c -> c.setTitleColor(color, useWhite));
    }

    @JavascriptInterface
    public void setTransparentTitle(final boolean transparent) {
        on(WebActivityCallbacks.class, c -> c.setTransparentTitle(transparent));
    }

    @JavascriptInterface
    public boolean closeWebView() {
        return onMain(() -> renderer.container() != null && renderer.container().closeWebView(), false);
    }

    @JavascriptInterface
    public String getWebViewInfo() {
        return onMain(() -> renderer.container() == null ? null : renderer.container().getWebViewInfo().toString(), null);
    }

    @JavascriptInterface
    public int getTitleLayoutHeight() {
        return onMain(() -> renderer.container() == null ? 0 : renderer.container().getTitleLayoutHeight(), 0);
    }

    @JavascriptInterface
    public void showCloseButton() {
        on(NavigationHost.class, h -> h.showCloseButton());
    }

    @JavascriptInterface
    public void hideCloseButton() {
        on(NavigationHost.class, h -> h.hideCloseButton());
    }

    @JavascriptInterface
    public void setFloatingCloseHidden(final boolean hidden) {
        on(NavigationHost.class, h -> h.setFloatingCloseHidden(hidden));
    }

    @JavascriptInterface
    public boolean updateContentSize(final int heightDp) {
        return onMain(() -> renderer.host() != null && renderer.host().updateContentSize(heightDp), false);
    }

    private interface Call<T> {
        void on(T target);
    }

    /** Runs the call on the main thread with the container's callbacks of that type, if any are left. */
    private <T> void on(final Class<T> type, final Call<T> call) {
        onMain(() -> {
            T target = type.cast(renderer.callbacks.get(type));
            if (target != null) {
                call.on(target);
            }
            return null;
        }, null);
    }

    /**
     * Runs the call on the main thread and waits for its result; the fallback is returned when it
     * throws.
     */
    private static <T> T onMain(Callable<T> call, T fallback) {
        try {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                return call.call();
            }
            FutureTask<T> task = new FutureTask<>(call);
            new Handler(Looper.getMainLooper()).post(task);
            return task.get();
        } catch (Exception e) {
            TagLogger.error("PageBridge", "call failed: " + e);
            return fallback;
        }
    }
}
