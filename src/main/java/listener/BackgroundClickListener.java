package listener;

import android.view.View;

import com.alipay.plus.webview.card.view.H5TransparentBaseActivity;

/**
 * A tap outside the popup's content asks to close it, as the close button does.
 */
public final class BackgroundClickListener implements View.OnClickListener {
    private final H5TransparentBaseActivity activity;

    public BackgroundClickListener(H5TransparentBaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        H5TransparentBaseActivity.requestClose(activity);
    }
}
