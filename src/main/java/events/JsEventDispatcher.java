/*
 * Delivers a named event with its JSON data to each listener that WebViewRegistry holds for that
 * name; a name with no listeners is dropped silently.
 */
package events;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

import webviews.WebViewListener;
import webviews.WebViewRegistry;

/**
 * Sends an event to every live page that registered it.
 */
public final class JsEventDispatcher {
    private static final JsEventDispatcher INSTANCE = new JsEventDispatcher();

    public static JsEventDispatcher getInstance() {
        return INSTANCE;
    }

    public void dispatch(String event, JSONObject data) {
        List<WebViewListener> listeners;
        // The set is copied under the registry's class lock so that listeners run outside it, and
        // an addListener call made during dispatch cannot disturb the loop.
        synchronized (WebViewRegistry.class) {
            Set<WebViewListener> registered = WebViewRegistry.listenersByKey.get(event);
            if (registered == null) {
                return;
            }
            listeners = new ArrayList<>(registered);
        }
        for (WebViewListener listener : listeners) {
            listener.onEvent(event, data);
        }
    }
}
