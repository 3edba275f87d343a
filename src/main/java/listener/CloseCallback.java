/*
 * Sets the shared flag on any answer from the page, then closes the popup only when the page
 * reports that it did not handle the close itself.
 */
package listener;

import callback.WebCallback;

import com.alipay.plus.webview.card.view.H5TransparentBaseActivity;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * The page's answer to closeWindow: the popup closes unless the page handled it.
 */
public final class CloseCallback implements WebCallback {
    private final H5TransparentBaseActivity activity;
    /**
     * Shared with the code that built this callback, and set to true whether or not the page
     * handled the close.
     */
    private final AtomicBoolean answered;

    public CloseCallback(H5TransparentBaseActivity activity, AtomicBoolean answered) {
        this.activity = activity;
        this.answered = answered;
    }

    @Override
    public void onCallback(JSONObject result, boolean handled) {
        answered.set(true);
        if (!handled) {
            activity.closePopup();
        }
    }
}
