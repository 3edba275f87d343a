/*
 * Turns the keyboard height from pixels into dp using the activity's density. It broadcasts the
 * status and the height as the onKeyboardVisibleChanged event to every registered page.
 */
package listener;

import android.app.Activity;

import common.TagLogger;

import events.JsEventDispatcher;
import events.KeyboardMonitor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tells the pages of the landscape popup when the keyboard shows or hides, with its height in dp.
 */
public final class HalfLandListener implements KeyboardMonitor.Callback {
    private final Activity activity;

    public HalfLandListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onKeyboardVisibleChanged(boolean visible, int heightPx) {
        JSONObject data = new JSONObject();
        try {
            data.put("status", visible ? "show" : "hide");
            // Example: 840 px at density 2.625 gives 320 dp.
            data.put("height", Math.round(heightPx / TagLogger.getDensity(activity)));
            JsEventDispatcher.getInstance().dispatch("onKeyboardVisibleChanged", data);
        } catch (JSONException e) {
            TagLogger.error("HalfLandListener", "onKeyboardVisibleChanged: " + e);
        }
    }
}
