/*
 * Receives one event name and its JSON data for a page.
 */
package webviews;

import org.json.JSONObject;

public interface WebViewListener {
    void onEvent(String event, JSONObject data);
}
