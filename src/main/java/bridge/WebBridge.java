package bridge;

import android.webkit.WebView;

import callback.WebCallback;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * Native side of the page bridge. Pages register the events they handle through PageBridge, and
 * events reach them as a call to window.onNativeEvent(event, data, callId). Both maps are keyed by
 * the WebView's hashCode as a string, the id StandardWebActivity.getWebViewInstanceId builds.
 */
public final class WebBridge {
    private static final WebBridge INSTANCE = new WebBridge();
    private final AtomicInteger lastCallId = new AtomicInteger();
    /** Events each page registered, by instance id. */
    public final HashMap<String, Set<String>> registry = new HashMap<>();
    /** Callbacks waiting for the page's answer, by instance id, then call id. */
    public final ConcurrentHashMap<String, Map<String, WebCallback>> pendingCalls = new ConcurrentHashMap<>();

    public static WebBridge getInstance() {
        return INSTANCE;
    }

    public static String instanceId(WebView webView) {
        return String.valueOf(webView.hashCode());
    }

    public synchronized void register(String instanceId, String event) {
        Set<String> events = registry.get(instanceId);
        if (events == null) {
            events = new HashSet<>();
            registry.put(instanceId, events);
        }
        events.add(event);
    }

    public synchronized boolean canHandle(String instanceId, String event) {
        Set<String> events = instanceId == null ? null : registry.get(instanceId);
        return events != null && events.contains(event);
    }

    /**
     * Sends the event to the page. The callback, if any, is kept until the page answers. Returns
     * false when there is no WebView to deliver to. Must run on the main thread.
     */
    public boolean dispatch(WebView webView, String event, JSONObject data, WebCallback callback) {
        if (webView == null) {
            return false;
        }
        String callId = "";
        if (callback != null) {
            callId = String.valueOf(lastCallId.incrementAndGet());
            String id = instanceId(webView);
            Map<String, WebCallback> calls = pendingCalls.get(id);
            if (calls == null) {
                calls = new ConcurrentHashMap<>();
                pendingCalls.put(id, calls);
            }
            calls.put(callId, callback);
        }
        webView.evaluateJavascript("window.onNativeEvent && window.onNativeEvent(" + JSONObject.quote(event) + ","
                + (data == null ? "{}" : data.toString()) + "," + JSONObject.quote(callId) + ")", null);
        return true;
    }

    /**
     * The page's answer to a dispatched event. An answer for a call that is not pending is dropped.
     */
    public void answer(String instanceId, String callId, JSONObject result, boolean handled) {
        Map<String, WebCallback> calls = pendingCalls.get(instanceId);
        WebCallback callback = calls == null ? null : calls.remove(callId);
        if (callback != null) {
            callback.onCallback(result, handled);
        }
    }
}
