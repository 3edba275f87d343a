package callback;

import org.json.JSONObject;

/**
 * The page's answer to an event that WebBridge dispatched to it.
 */
public interface WebCallback {
    void onCallback(JSONObject result, boolean handled);
}
