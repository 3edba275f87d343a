/*
 * A slot for one WebView, filled in after the holder exists.
 */
package container;

import android.webkit.WebView;

public class WebViewHolder {
    public WebView webView;
}
