package webviews;

import android.webkit.WebView;

import bridge.WebBridge;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * Forwards events to its page through WebBridge while the WebView is alive, without keeping it so.
 */
public final class WebViewWeakListener implements WebViewListener {
    public final Reference<WebView> webViewRef;

    public WebViewWeakListener(WebView webView) {
        this.webViewRef = new WeakReference<>(webView);
    }

    @Override
    public void onEvent(String event, JSONObject data) {
        WebBridge.getInstance().dispatch(webViewRef.get(), event, data, null);
    }
}
