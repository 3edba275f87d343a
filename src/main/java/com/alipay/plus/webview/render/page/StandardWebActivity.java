/*
 * Hosts a web page in an activity. onCreate reads the launch extras into a WebViewRenderBundle and
 * sets the layout. When both url and originUrl are present, a WebViewRenderer prepares a
 * WebViewHolder and, once rendering is ready, the web fragment that shows it is installed. The
 * title and progress callback methods work on the fragment and views stored in the fields.
 * Lifecycle and back events go to the page through WebBridge, keyed by the WebView's hash code,
 * and back falls through to WebView history or finish when the page does not handle it. onDestroy
 * unhooks the render state, registry listeners and bridge entries, and destroys the WebView.
 */
package com.alipay.plus.webview.render.page;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.whjy.huoguodq.R;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import base.BaseActivity;
import bridge.WebBridge;
import bundle.WebViewRenderBundle;
import callback.WebCallback;
import container.RenderCallback;
import container.WebActivityCallbacks;
import container.WebViewHolder;
import fragment.WebFragment;
import logging.Logger;
import fragment.NativeWebFragment;
import renderer.WebViewRenderState;
import renderer.WebViewRenderer;
import services.ServiceRegistry;
import common.TagLogger;
import webservice.WebService;
import webviews.WebViewListener;
import webviews.WebViewListenerEntry;
import webviews.WebViewRegistry;
import webviews.WebViewWeakListener;

import org.json.JSONException;
import org.json.JSONObject;

public class StandardWebActivity extends BaseActivity implements WebActivityCallbacks {
    public static final int NO_VALUE = 0;
    /**
     * Read at the end of onCreate, so a subclass must set it before calling super.onCreate.
     */
    public boolean showStatusBar = true;
    public ViewGroup titleLayout;
    public TextView titleView;
    public WebView webView;
    /**
     * Assigned only inside the render onReady callback. It stays null until rendering is ready,
     * and for good when originUrl is empty.
     */
    public WebFragment webFragment = null;
    public WebViewRenderer renderer = null;
    public WebViewHolder webViewHolder = null;
    public WebViewRenderBundle renderBundle = null;

    /**
     * Uses the decimal hash code of the activity's WebView, falling back to the WebView in the
     * fragment's holder. Returns null when neither exists, for example when the launch had no url.
     */
    public final String getWebViewInstanceId() {
        WebViewHolder webViewHolder;
        WebView webView = this.webView;
        if (webView != null) {
            return String.valueOf(webView.hashCode());
        }
        WebFragment webFragment = this.webFragment;
        if (webFragment == null || (webViewHolder = webFragment.webViewHolder) == null) {
            return null;
        }
        WebView holderWebView = webViewHolder.webView;
        if (holderWebView != null) {
            return String.valueOf(holderWebView.hashCode());
        }
        return null;
    }

    /**
     * Sends "back" only when the page registered a handler, with a callback that just logs the
     * answer. Unlike onBackPressed, it never goes back in history or finishes.
     */
    public final void dispatchBackPressToWeb() {
        if (WebBridge.getInstance().canHandle(getWebViewInstanceId(), "back")) {
            WebBridge.getInstance().dispatch(this.webView, "back", null, new BackPressCallback());
        }
    }

    /**
     * onReady instantiates the fragment by this name and casts it to WebFragment, so an override
     * must name a WebFragment subclass.
     */
    public String getFragmentClassName() {
        return WebFragment.class.getName();
    }

    public int getLayoutId() {
        return R.layout.alipay_activity_standard_web;
    }

    @Override
    public final JSONObject getWebViewInfo() {
        // webViewInstanceId is the only key. JSONObject.put with a null value leaves the key out,
        // so the object is empty when there is no WebView yet.
        JSONObject info = new JSONObject();
        try {
            info.put("webViewInstanceId", getWebViewInstanceId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return info;
    }

    /**
     * Native back behaviour: step back in WebView history if possible, otherwise finish. The
     * running check covers a page callback that answers after the activity is already finishing or
     * destroyed.
     */
    public final void handleBackPressed() {
        if (isFinishing() || isDestroyed()) {
            TagLogger.warn("StandardWebActivityTag", "handleBackPressed: activity not running! ");
            return;
        }
        WebView webView = this.webView;
        if (webView == null || !webView.canGoBack()) {
            finish();
        } else {
            this.webView.goBack();
        }
    }

    @Override
    public final boolean closeWebView() {
        // Clears only the activity's own references. onDestroy later destroys the WebView through
        // the renderer's holder, which this does not touch.
        this.webViewHolder = null;
        this.webView = null;
        finish();
        return true;
    }

    @Override
    public final void hideProgressBar() {
        View view;
        WebFragment webFragment = this.webFragment;
        // Skipped before the fragment exists and for NativeWebFragment. Progress is reset to 0 so
        // the next showProgressBar starts empty.
        if (webFragment == null || (webFragment instanceof NativeWebFragment) || (view = webFragment.progressBar) == null) {
            return;
        }
        view.setVisibility(View.GONE);
        webFragment.progressBar.setProgress(0);
    }

    @Override
    public final void setLoadingProgress(int progress) {
        ProgressBar progressBar;
        WebFragment webFragment = this.webFragment;
        // Same skips as hideProgressBar. The value is passed straight through, and ProgressBar
        // clamps it to its own range.
        if (webFragment == null || (webFragment instanceof NativeWebFragment) || (progressBar = webFragment.progressBar) == null) {
            return;
        }
        progressBar.setProgress(progress);
    }

    @Override
    public final void showProgressBar() {
        View view;
        WebFragment webFragment = this.webFragment;
        if (webFragment == null || (webFragment instanceof NativeWebFragment) || (view = webFragment.progressBar) == null) {
            return;
        }
        view.setVisibility(View.VISIBLE);
    }

    @Override
    public final void setTitleColor(int color, boolean useWhite) {
        TextView textView = this.titleView;
        if (textView == null) {
            return;
        }
        // useWhite takes precedence over color, and a color of -1 leaves the text color unchanged.
        // Since -1 is 0xFFFFFFFF, opaque white can only be set through useWhite.
        if (useWhite) {
            textView.setTextColor(getResources().getColor(R.color.alipay_h5_white));
        } else if (color != -1) {
            textView.setTextColor(color);
        }
    }

    @Override
    public final void setTitle(String title, boolean force) {
        TextView textView = this.titleView;
        if (textView == null) {
            return;
        }
        // Without force, a title is applied only while the view is empty. The first non-empty
        // title therefore stays until a forced one replaces it.
        if (force) {
            textView.setText(title);
        } else if (TextUtils.isEmpty(textView.getText())) {
            this.titleView.setText(title);
        }
    }

    @Override
    public final void setTransparentTitle(boolean transparent) {
        // Hides both the activity title bar and the fragment's own title view. Before onReady the
        // fragment is null, so only the activity bar changes and a warning is logged.
        if (this.titleLayout != null) {
            this.titleLayout.setVisibility(transparent ? View.GONE : View.VISIBLE);
        }
        if (this.webFragment != null) {
            if (!(this.webFragment instanceof NativeWebFragment)) {
                // Non-native fragments are expected to have a titleView here.
                this.webFragment.titleView.setVisibility(transparent ? View.GONE : View.VISIBLE);
            }
        } else {
            TagLogger.warn("StandardWebActivityTag", "onSetTransparentTitle fragment is null");
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Logger.log("StandardWebActivityTag", "WebActivity onCreate start: ");
        // Without extras every field keeps its default and url stays empty. onCreate then stops
        // right after setContentView, and onResume finishes the activity.
        Bundle extras = getIntent().getExtras();
        WebViewRenderBundle params = new WebViewRenderBundle();
        if (extras != null) {
            params.url = extras.getString("url");
            params.originUrl = extras.getString("originUrl");
            // When the caller passes no instanceId, this bundle object's hash code is used
            // instead.
            params.instanceId = extras.getString("instanceId", "" + params.hashCode());
            params.pageId = extras.getString("pageId");
            params.transparentTitle = extras.getString("transparentTitle");
            params.startMethod = extras.getString("startMethod");
            params.postParams = extras.getString("postParams");
            params.bizCode = extras.getString("bizCode");
            // Absent numeric and boolean keys read as 0, 0L, 0f or false.
            params.manifestCode = extras.getInt("manifestCode");
            params.containerStartTime = extras.getLong("containerStartTime");
            params.manifestMode = extras.getBoolean("manifestMode");
            params.windowGravity = extras.getInt("windowGravity");
            params.closeButtonHidden = extras.getBoolean("closeButtonHidden");
            params.disableRound = extras.getBoolean("disableRound");
            params.disableWindowAnim = extras.getBoolean("disableWindowAnim");
            params.canCloseOnOutsideClick = extras.getBoolean("canCloseOnOutsideClick");
            params.disableScreenRecord = extras.getBoolean("disableScreenRecord");
            params.screenRotateAngle = extras.getString("screenRotateAngle");
            params.webviewBackgroundColor = extras.getString("webviewBackgroundColor");
            params.dimAmount = extras.getFloat("dimAmount");
            try {
                // An absent key reads as UNSPECIFIED. A name matching no constant makes valueOf
                // throw; the exception is logged and screenOrientation keeps its default.
                params.screenOrientation = android.support.v4.media.ScreenOrientation.valueOf(extras.getString("ScreenOrientation", "UNSPECIFIED"));
            } catch (Exception e) {
                Logger.log("WebViewRenderBundle", "fromBundle: error in key : ScreenOrientation");
            }
            Logger.log("WebViewRenderBundle", "bundle param: " + params);
        } else {
            Logger.log("WebViewRenderBundle", "bundle is null ... ");
        }
        // Stored before the url check so that onResume can read renderBundle.url even when
        // onCreate returns early.
        this.renderBundle = params;
        setContentView(getLayoutId());
        if (TextUtils.isEmpty(this.renderBundle.url)) {
            return;
        }
        if (this.renderBundle.disableScreenRecord) {
            // FLAG_SECURE keeps this window out of screenshots and screen recordings.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        if (!TextUtils.isEmpty(this.renderBundle.screenRotateAngle)) {
            try {
                // Rotates the whole content view by the given degrees, for example "90". A
                // non-numeric value makes parseFloat throw, and the content stays unrotated.
                getWindow().getDecorView().findViewById(android.R.id.content).setRotation(Float.parseFloat(this.renderBundle.screenRotateAngle));
            } catch (Exception e) {
                TagLogger.warn("StandardWebActivityTag", "screenRotateAngle is invalid:" + this.renderBundle.screenRotateAngle);
            }
        }
        this.titleLayout = findViewById(R.id.title_layout);
        this.titleView = findViewById(R.id.h5_ll_lv_nav_title);
        // Created whenever url is non-empty, even without an originUrl. onDestroy checks only this
        // field to decide whether to clean up.
        this.renderer = new WebViewRenderer(this, this, this.renderBundle);
        // Rendering needs an originUrl. With a url but no originUrl, the activity stays open
        // showing only its layout.
        if (!TextUtils.isEmpty(this.renderBundle.originUrl)) {
            String transparentTitle = this.renderBundle.transparentTitle;
            Logger.log("StandardWebActivityTag", "initStatusBar " + transparentTitle);
            // "always" and "auto" start with the title hidden and "none" shows it; any other value
            // leaves the layout as inflated. webFragment is still null here, so each call also
            // logs the null-fragment warning.
            if (TextUtils.equals("always", transparentTitle) || TextUtils.equals("auto", transparentTitle)) {
                setTransparentTitle(true);
            } else if (TextUtils.equals("none", transparentTitle)) {
                setTransparentTitle(false);
            }
            // Taken before render so that onReady can hand the same holder to the fragment.
            this.webViewHolder = this.renderer.obtainWebViewHolder();
            // onReady builds the fragment by class name, gives it the shared holder and originUrl,
            // and swaps it into tab_page_container. commitAllowingStateLoss lets the swap proceed
            // even after state has been saved, at the cost of the swap not being restored.
            this.renderer.render(new RenderCallback() {
                @Override
                public final void onReady() {
                    StandardWebActivity activity = StandardWebActivity.this;
                    Logger.log("StandardWebActivityTag", "showWebViewFragment");
                    FragmentManager fragmentManager = activity.getFragmentManager();
                    if (fragmentManager != null) {
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        WebFragment webFragment = (WebFragment) Fragment.instantiate(activity.getApplicationContext(), activity.getFragmentClassName());
                        activity.webFragment = webFragment;
                        webFragment.webViewHolder = activity.webViewHolder;
                        webFragment.originUrl = activity.renderBundle.originUrl;
                        transaction.replace(R.id.tab_page_container, webFragment, "pa_container_view")
                                .commitAllowingStateLoss();
                    }
                }
            });
            // This field is the target of every WebBridge.dispatch in the activity.
            // getWebViewInstanceId can also fall back to the fragment's holder.
            this.webView = this.webViewHolder.webView;
        } else {
            TagLogger.warn("StandardWebActivityTag", "onCreate: originalUrl is null");
        }
        View backView = findViewById(R.id.h5_lv_nav_back_loading);
        if (backView != null) {
            // The title-bar back view goes through onBackPressed, so subclass overrides such as
            // the full-screen one apply to it too.
            backView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    StandardWebActivity.this.onBackPressed();
                }
            });
        }
        // FullScreenActivity turns this off. Otherwise the status bar is made white with dark icons.
        if (this.showStatusBar) {
            Logger.log("StandardWebActivityTag", "setStatusBar...");
            // The light-status-bar flag draws dark icons that stay visible on the white bar set
            // next. setSystemUiVisibility replaces any flags set before it.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            getWindow().setStatusBarColor(Color.WHITE);
        }
        Logger.log("StandardWebActivityTag", "WebActivity onCreate end");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.log("StandardWebActivityTag", "Container activity onDestroy.");
        WebViewRenderer webViewRenderer = this.renderer;
        if (webViewRenderer != null) {
            // Release is skipped when no WebService is registered.
            WebService webService = ServiceRegistry.get(WebService.class);
            if (webService != null) {
                webService.release();
            }
            WebViewRenderState webViewRenderState = webViewRenderer.renderState;
            if (webViewRenderState != null) {
                // Nulling these leaves the render state with no references to the listener,
                // callback or fragment tied to this activity.
                webViewRenderState.listener = null;
                webViewRenderState.callback = null;
                webViewRenderState.fragment = null;
            }
            WebView webView = webViewRenderer.webViewHolder.webView;
            if (webView != null) {
                Set<WebViewListenerEntry> entries = WebViewRegistry.entries;
                // Holds the WebViewRegistry class lock for the whole scan and every removal.
                synchronized (WebViewRegistry.class) {
                    List<WeakReference<WebView>> list = WebViewRegistry.webViews;
                    if (list != null) {
                        Iterator<WeakReference<WebView>> iterator = list.iterator();
                        while (iterator.hasNext()) {
                            // Entries are matched by equals on the referent. A cleared weak
                            // reference yields null and never matches.
                            if (!webView.equals(iterator.next().get())) {
                                continue;
                            }
                            // Drop every listener still bound to this WebView before unregistering it
                            Iterator<String> keyIterator = WebViewRegistry.listenersByKey.keySet().iterator();
                            while (keyIterator.hasNext()) {
                                String key = keyIterator.next();
                                Set<WebViewListener> listeners = WebViewRegistry.listenersByKey.get(key);
                                if (listeners == null) {
                                    continue;
                                }
                                Iterator<WebViewListener> listenerIterator = listeners.iterator();
                                while (listenerIterator.hasNext()) {
                                    WebViewListener listener = listenerIterator.next();
                                    // Only weak listeners carry a WebView to compare against;
                                    // other listener types are left in place.
                                    if (listener instanceof WebViewWeakListener) {
                                        Reference<WebView> webViewRef = ((WebViewWeakListener) listener).webViewRef;
                                        if (webViewRef != null && webView.equals(webViewRef.get())) {
                                            // Removal goes through the iterator because this set
                                            // is being iterated at the same time.
                                            listenerIterator.remove();
                                        }
                                    }
                                }
                            }
                            // Removes this WebView's own entry. The break stops after the first
                            // match, so any later duplicate in the list remains.
                            iterator.remove();
                            break;
                        }
                    }
                }
                // Destroyed only after it is unregistered. The holder still keeps the reference,
                // and the bridge cleanup below uses it for the hash code.
                webViewRenderer.webViewHolder.webView.destroy();
            }
            // destroy() does not clear the holder field, so this block runs whenever the WebView
            // existed above.
            if (webViewRenderer.webViewHolder.webView != null) {
                WebBridge webBridge = WebBridge.getInstance();
                // Built in the same format as getWebViewInstanceId, e.g. hash code 123456 gives
                // "123456", so both removals hit the entries for this page.
                String instanceId = "" + webViewRenderer.webViewHolder.webView.hashCode();
                ConcurrentHashMap<String, Map<String, WebCallback>> pendingCalls = webBridge.pendingCalls;
                if (pendingCalls != null) {
                    // Forgets the callbacks still pending for this page and, below, the handler
                    // names it registered.
                    pendingCalls.remove(instanceId);
                }
                HashMap<String, Set<String>> registry = webBridge.registry;
                if (registry != null) {
                    registry.remove(instanceId);
                }
            }
            ConcurrentHashMap<Class<?>, Object> callbacks = webViewRenderer.callbacks;
            if (callbacks != null) {
                // Empties the renderer's map of callbacks keyed by class.
                callbacks.clear();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pause is forwarded only when the page registered a handler, and no answer is expected.
        if (WebBridge.getInstance().canHandle(getWebViewInstanceId(), "pause")) {
            WebBridge.getInstance().dispatch(this.webView, "pause", null, null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (WebBridge.getInstance().canHandle(getWebViewInstanceId(), "resume")) {
            WebBridge.getInstance().dispatch(this.webView, "resume", null, null);
        }
        // Also the exit path for a launch without url. onCreate returned before building anything,
        // so the activity finishes on its first resume.
        if (TextUtils.isEmpty(this.renderBundle.url)) {
            TagLogger.warn("StandardWebActivityTag", "onResume: url is null finish()...");
            finish();
        }
    }

    @Override
    public final int getTitleLayoutHeight() {
        ViewGroup viewGroup = this.titleLayout;
        if (viewGroup != null) {
            // Returns 0 without a title bar, and also before the first layout pass because the
            // height is not measured yet.
            return viewGroup.getHeight();
        }
        return 0;
    }

    @Override
    public void onBackPressed() {
        Logger.log("StandardWebActivityTag", "onBackPressed: ");
        // Asks the page first. With no registered "back" handler, native back runs at once.
        if (!WebBridge.getInstance().canHandle(getWebViewInstanceId(), "back")) {
            handleBackPressed();
            return;
        }
        final AtomicBoolean answered = new AtomicBoolean(false);
        // The callback runs native back only when the page reports handled as false.
        if (WebBridge.getInstance().dispatch(this.webView, "back", null, new WebCallback() {
            @Override
            public final void onCallback(JSONObject result, boolean handled) {
                Logger.log("StandardWebActivityTag", "onBackPressed: onWebCallback " + handled);
                answered.set(true);
                if (handled) {
                    return;
                }
                StandardWebActivity.this.handleBackPressed();
            }
        })) {
            // A true result from dispatch leaves the outcome to the callback, so nothing else
            // happens here.
            return;
        }
        // dispatch returned false, so the page will not decide and native back runs now.
        handleBackPressed();
    }
}
