/*
 * Inflates the fragment layout, keeps its title divider and progress bar, and moves the WebView
 * from webViewHolder into the root. The holder has to be set before onCreateView, or the page gets
 * no WebView.
 */
package fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.whjy.huoguodq.R;

import container.WebViewHolder;

/**
 * Shows the page's WebView under a title divider and a load progress bar.
 */
public class WebFragment extends Fragment {
    public WebViewHolder webViewHolder;
    public String originUrl;
    public ProgressBar progressBar;
    public View titleView;

    public WebFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.alipay_fragment_web, container, false);
        titleView = root.findViewById(R.id.h5_fragment_title);
        progressBar = root.findViewById(R.id.h5_fragment_progress);
        addWebView(root);
        return root;
    }

    /**
     * Does nothing while webViewHolder or its webView is null. A view can have only one parent, so
     * the WebView is first detached from any earlier parent, then added to fill the new one.
     */
    public final void addWebView(ViewGroup parent) {
        WebView webView = webViewHolder == null ? null : webViewHolder.webView;
        if (webView == null) {
            return;
        }
        if (webView.getParent() instanceof ViewGroup) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
        parent.addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
