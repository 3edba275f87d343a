package container;

import org.json.JSONObject;

/**
 * What the page and its WebView clients may ask of the activity that shows them.
 */
public interface WebActivityCallbacks {
    JSONObject getWebViewInfo();

    boolean closeWebView();

    void hideProgressBar();

    void setLoadingProgress(int progress);

    void showProgressBar();

    void setTitleColor(int color, boolean useWhite);

    void setTitle(String title, boolean force);

    void setTransparentTitle(boolean transparent);

    int getTitleLayoutHeight();
}
