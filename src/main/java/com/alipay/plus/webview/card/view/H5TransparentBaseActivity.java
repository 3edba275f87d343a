/*
 * Base activity for the web popups. It holds the close buttons and root layout, and
 * setupNavigationBar applies the render bundle's title bar, corner, background and dim settings,
 * called by each shown subclass after super.onCreate. A click on either close button goes to
 * requestClose, which lets the page's closeWindow handler act through WebBridge when one exists
 * and otherwise calls closePopup. closePopup lets the WebService consume the event or else
 * finishes the activity. The static pageHeight is shared by every instance, read by subclasses
 * when sizing, treated as unset at 0 by updateContentSize, and reset to 0 in finish.
 */
package com.alipay.plus.webview.card.view;

import common.TagLogger;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import widget.RoundedWebView;

import com.alipay.plus.webview.render.page.StandardWebActivity;
import com.whjy.huoguodq.R;

import fragment.NativeWebFragment;

import listener.CloseCallback;

import logging.Logger;

import navigation.NavigationHost;

import org.json.JSONObject;

import bridge.WebBridge;

import display.DisplayUtils;

import services.ServiceRegistry;

import webservice.WebService;

import java.util.concurrent.atomic.AtomicBoolean;

public class H5TransparentBaseActivity extends StandardWebActivity implements NavigationHost
{
    /**
     * A single static value across all popups rather than per instance, so one popup's height
     * carries over to the next until finish clears it.
     */
    public static float pageHeight;
    public ViewGroup rootLayout;
    /**
     * Found by setupNavigationBar and left null if the layout lacks the view, in which case the
     * show and hide methods do nothing.
     */
    public View closeButton;
    public View floatingCloseButton;
    
    public H5TransparentBaseActivity() {
        this.rootLayout = null;
        this.closeButton = null;
        this.floatingCloseButton = null;
    }
    
    @Override
    public final void showCloseButton() {
        if (this.closeButton != null) {
            this.closeButton.setVisibility(View.VISIBLE);
        }
    }
    
    @Override
    public final void hideCloseButton() {
        if (this.closeButton != null) {
            this.closeButton.setVisibility(View.GONE);
        }
    }
    
    @Override
    public final void setFloatingCloseHidden(final boolean hidden) {
        if (this.floatingCloseButton != null) {
            this.floatingCloseButton.setVisibility(hidden ? View.GONE : View.VISIBLE);
        }
    }
    
    @Override
    public final void finish() {
        super.finish();
        // Resetting after finish makes the next popup start from the default height.
        H5TransparentBaseActivity.pageHeight = 0.0f;
        // disableWindowAnim replaces the bottom slide animations with no transition at all.
        if (this.renderBundle.disableWindowAnim) {
            this.overridePendingTransition(0, 0);
            return;
        }
        this.overridePendingTransition(R.anim.alipay_bottom_enter_anim, R.anim.alipay_bottom_exit_anim);
    }
    
    @Override
    public final String getFragmentClassName() {
        return NativeWebFragment.class.getName();
    }
    
    public final void setWebViewBackgroundColor(final String color) {
        // Only strings starting with '#' are parsed and other strings are ignored. A malformed hex
        // value makes parseColor throw, which is caught and logged.
        if (this.webView != null && color.startsWith("#")) {
            try {
                this.webView.setBackgroundColor(Color.parseColor(color));
            }
            catch (Exception ex) {
                TagLogger.error("H5TransparentActivityTag", "setWebViewBackgroundColor error:" + ex.getMessage());
            }
        }
    }
    
    public final void setupNavigationBar() {
        this.closeButton = this.findViewById(R.id.h5NaviBarIcClose);
        this.floatingCloseButton = this.findViewById(R.id.h5NaviBarIcFloatingClose);
        if (this.closeButton != null) {
            this.closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(final View view) {
                    H5TransparentBaseActivity.requestClose(H5TransparentBaseActivity.this);
                }
            });
        }
        if (this.floatingCloseButton != null) {
            this.floatingCloseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(final View view) {
                    H5TransparentBaseActivity.requestClose(H5TransparentBaseActivity.this);
                }
            });
        }
        final String statusBarMode = this.renderBundle.transparentTitle;
        Logger.info("H5TransparentActivityTag", "initStatusBar " + statusBarMode);
        final View titleBar = this.findViewById(R.id.title_layout);
        // "always" and "auto" remove the title bar from the layout, and "none" hides it but keeps
        // its space. Any other value, including null, shows it.
        final boolean hideTitleBar = TextUtils.equals("always", statusBarMode) || TextUtils.equals("auto", statusBarMode);
        if (titleBar != null) {
            if (hideTitleBar) {
                titleBar.setVisibility(View.GONE);
            }
            else if (TextUtils.equals("none", statusBarMode)) {
                titleBar.setVisibility(View.INVISIBLE);
            }
            else {
                titleBar.setVisibility(View.VISIBLE);
            }
        }
        if (this.webView instanceof RoundedWebView) {
            ((RoundedWebView)this.webView).cornerClipEnabled = true;
        }
        if (this.renderBundle.closeButtonHidden) {
            this.hideCloseButton();
        }
        // Setting all eight entries of cornerRadii to zero removes the rounding, and invalidate
        // redraws the view with the new radii.
        if (this.renderBundle.disableRound && this.webView != null) {
            final RoundedWebView roundedWebView = (RoundedWebView)this.webView;
            final float[] array = roundedWebView.cornerRadii;
            for (int i = 0; i < 8; ++i) {
                array[i] = 0.0f;
            }
            roundedWebView.invalidate();
        }
        final String backgroundColor = this.renderBundle.webviewBackgroundColor;
        // Without a colour in the bundle, the web view is painted white.
        if (backgroundColor == null) {
            this.setWebViewBackgroundColor("#FFFFFF");
        }
        else {
            this.setWebViewBackgroundColor(backgroundColor);
        }
        final Window window = this.getWindow();
        final WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.dimAmount = this.renderBundle.dimAmount;
        window.setAttributes(attributes);
    }
    
    public final void closePopup() {
        final WebService webService = ServiceRegistry.get(WebService.class);
        if (webService != null) {
            // If the service handles the close-button event, the activity stays open. Otherwise,
            // and also with no service registered, the web view references are cleared and the
            // activity finishes unless it is already finishing.
            if (!webService.handleEvent("EVENT_POPUP_CLOSE_BUTTON_CLICK", new JSONObject()) && !this.isFinishing()) {
                this.webViewHolder = null;
                this.webView = null;
                this.finish();
            }
        }
        else if (!this.isFinishing()) {
            this.webViewHolder = null;
            this.webView = null;
            this.finish();
        }
    }
    
    @Override
    public final boolean updateContentSize(final int heightDp) {
        boolean changed = true;
        if (this.rootLayout != null) {
            final ViewGroup.LayoutParams layoutParams = this.rootLayout.getLayoutParams();
            TagLogger.debug("H5TransparentActivityTag", String.format("updateContentSize#height=%s & setHeight=%s", layoutParams.height, DisplayUtils.dpToPx(this, heightDp)));
            if (heightDp >= 0) {
                // An equal height is skipped only once pageHeight is non-zero; while it is 0 the
                // height is applied even when unchanged. The height is capped at the screen
                // height, so 1000 dp at density 3 gives 3000 px, cut to 2400 on a 2400 px screen.
                // Negative heights and a null rootLayout change nothing but still return true.
                if (H5TransparentBaseActivity.pageHeight != 0.0f && DisplayUtils.dpToPx(this, heightDp) == layoutParams.height) {
                    changed = false;
                }
                else {
                    layoutParams.height = Math.min(DisplayUtils.dpToPx(this, heightDp), this.getResources().getDisplayMetrics().heightPixels);
                    this.rootLayout.setLayoutParams(layoutParams);
                }
            }
        }
        return changed;
    }
    
    @Override
    public final void onBackPressed() {
        // Back is handed to dispatchBackPressToWeb instead of the default finish.
        this.dispatchBackPressToWeb();
    }
    
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
    }
    
    @Override
    public final void onPause() {
        super.onPause();
    }
    
    // Lets the page handle "closeWindow" if it registered a handler, otherwise closes directly
    public static void requestClose(final H5TransparentBaseActivity activity) {
        if (!WebBridge.getInstance().canHandle(activity.getWebViewInstanceId(), "closeWindow")) {
            activity.closePopup();
        }
        else {
            // handled is passed to CloseCallback together with the activity.
            final AtomicBoolean handled = new AtomicBoolean(false);
            // When dispatch returns false, the popup closes directly.
            if (!WebBridge.getInstance().dispatch(activity.webView, "closeWindow", null, new CloseCallback(activity, handled))) {
                activity.closePopup();
            }
        }
    }
}
