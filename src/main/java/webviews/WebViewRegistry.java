package webviews;

import android.webkit.WebView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The live WebViews and, by event, the listeners of the pages that registered it. Guarded by the
 * class lock, which StandardWebActivity.onDestroy also takes.
 */
public final class WebViewRegistry {
    public static List<WeakReference<WebView>> webViews = new ArrayList<>();
    public static HashMap<String, Set<WebViewListener>> listenersByKey = new HashMap<>();
    public static Set<WebViewListenerEntry> entries = new HashSet<>();

    public static synchronized void register(WebView webView) {
        webViews.add(new WeakReference<>(webView));
    }

    public static synchronized void addListener(String key, WebViewListener listener) {
        Set<WebViewListener> listeners = listenersByKey.get(key);
        if (listeners == null) {
            listeners = new HashSet<>();
            listenersByKey.put(key, listeners);
        }
        listeners.add(listener);
    }
}
