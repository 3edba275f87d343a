/*
 * Shows a web page in a transparent popup window anchored bottom-left and reports screen changes
 * to the page as JSON events through JsEventDispatcher. onCreate locks the orientation and sizes
 * the window and the root layout from the current orientation, the render bundle and the shared
 * static pageHeight. It then attaches the renderer, installs tap-outside handling when allowed,
 * and registers itself as a global layout listener. onGlobalLayout compares the visible frame with
 * the root view height to detect the soft keyboard, and onConfigurationChanged reports new screen
 * sizes. onDestroy removes the layout listener added in onCreate.
 */
package com.alipay.plus.webview.card.view;

import common.TagLogger;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;

import events.JsEventDispatcher;

import com.whjy.huoguodq.R;

import listener.BackgroundClickListener;

import logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class H5TransparentActivity extends H5TransparentBaseActivity implements ViewTreeObserver.OnGlobalLayoutListener
{
    public static final int DEFAULT_STATE = 0;
    public View rootWrapperView;
    /**
     * Last keyboard state sent to the page. onGlobalLayout dispatches only when the new state
     * differs from it, so repeated layouts send no duplicate events. Because it starts false, a
     * keyboard first seen hidden sends nothing.
     */
    public boolean keyboardVisible;
    
    public H5TransparentActivity() {
        this.keyboardVisible = false;
    }
    
    @Override
    public final int getLayoutId() {
        return R.layout.alipay_activity_h5_transparent;
    }
    
    @Override
    public final void onConfigurationChanged(final Configuration configuration) {
        super.onConfigurationChanged(configuration);
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Pixels are turned into dp by dividing by density and rounding: 1080 px at density 2.75
        // gives 392.7, so 393.
        final int screenWidth = Math.round(displayMetrics.widthPixels / displayMetrics.density);
        final int screenHeight = Math.round(displayMetrics.heightPixels / displayMetrics.density);
        final int orientation = configuration.orientation;
        final JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("screenWidth", screenWidth);
            jsonObject.put("screenHeight", screenHeight);
            // Any other orientation sends the sizes with no "type" key.
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                jsonObject.put("type", "portrait");
            }
            else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                jsonObject.put("type", "landscape");
            }
            // A JSONException from put or a failure in dispatch is caught below and only logged,
            // so the event is dropped and the configuration change still completes.
            JsEventDispatcher.getInstance().dispatch("onOrientationChanged", jsonObject);
        }
        catch (Exception ex) {
            TagLogger.error("H5TransparentActivity.onConfigurationChanged", "SDK:" + Build.VERSION.SDK_INT + "Exception:" + ex);
        }
    }
    
    @Override
    public final void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        try {
            // Any screenOrientation other than SENSOR_PORTRAIT locks the activity to portrait. A
            // failure here is logged, and creation goes on.
            if (this.renderBundle.screenOrientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
        catch (Throwable t) {
            TagLogger.error("H5TransparentActivity.onCreate", "SDK:" + Build.VERSION.SDK_INT + "Exception:" + t);
        }
        final Window window = this.getWindow();
        // Clearing the decor view padding lets the content reach the window edges.
        window.getDecorView().setPadding(0, 0, 0, 0);
        final WindowManager.LayoutParams attributes = window.getAttributes();
        // The window is full height in portrait or in SENSOR_PORTRAIT mode. Otherwise it is
        // 80% of the screen height, so 1080 px gives 864.
        attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            attributes.height = WindowManager.LayoutParams.MATCH_PARENT;
        }
        else if (this.renderBundle.screenOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
            attributes.height = WindowManager.LayoutParams.MATCH_PARENT;
        }
        else {
            attributes.height = (int)(this.getResources().getDisplayMetrics().heightPixels * 0.8);
        }
        window.setAttributes(attributes);
        // With the width at MATCH_PARENT, this gravity anchors a window shorter than the screen to
        // its bottom edge.
        window.setGravity(Gravity.BOTTOM | Gravity.LEFT);
        window.getDecorView().setBackgroundColor(Color.TRANSPARENT);
        this.setupNavigationBar();
        // rootLayout is assigned here and stays null until this line; updateContentSize in the
        // base class later resizes this same view.
        final ViewGroup.LayoutParams layoutParams = (this.rootLayout = this.findViewById(R.id.root_activity)).getLayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        final boolean portrait = this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        Logger.info("H5TransparentActivityTag", "page is Portrait : " + portrait);
        if (portrait) {
            Logger.info("H5TransparentActivityTag", "setHeight : " + H5TransparentBaseActivity.pageHeight);
            final float pageHeight = H5TransparentBaseActivity.pageHeight;
            // A pageHeight of 0, the value finish resets it to, gives a default of 60% of the
            // screen height, so 2400 px gives 1440.
            if (pageHeight == 0.0f) {
                layoutParams.height = (int)(this.getResources().getDisplayMetrics().heightPixels * 0.6f);
            }
            else if (pageHeight == -1.0f) {
                // A pageHeight of -1 requests the full height of the parent.
                layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            }
            else {
                // Any other pageHeight is divided by the density from TagLogger.getDensity and
                // used as a fraction of the screen height. A pageHeight of 1.5 at density 3 gives
                // 0.5, so a 2400 px screen gives 1200 px.
                final float setHeight = pageHeight / TagLogger.getDensity(this);
                Logger.info("H5TransparentActivityTag", "set page Height: " + setHeight);
                layoutParams.height = (int)(this.getResources().getDisplayMetrics().heightPixels * setHeight);
            }
        }
        else if (this.renderBundle.screenOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        else {
            // Outside portrait and without SENSOR_PORTRAIT, the layout takes the screen height in
            // pixels.
            layoutParams.height = this.getResources().getDisplayMetrics().heightPixels;
        }
        this.rootLayout.setLayoutParams(layoutParams);
        // With no renderer the page is not attached, and only an error is logged.
        if (this.renderer != null) {
            this.renderer.attach(this);
        }
        else {
            TagLogger.error("onCreate", "getWebViewPresenter null");
        }
        Logger.info("H5TransparentActivity", "lifecycle-h5-H5TransparentActivityTag:onCreate()");
        // rootWrapperView is used below whether or not outside clicks close the popup, and
        // onGlobalLayout and onDestroy both dereference it.
        this.rootWrapperView = this.findViewById(R.id.root_activity_wrapper);
        // The tap-outside-to-dismiss behaviour is installed only when canCloseOnOutsideClick is set.
        if (this.renderBundle.canCloseOnOutsideClick && this.rootLayout != null) {
            // Swallows clicks on the content so only the surrounding area reacts
            this.rootLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(final View view) {
                }
            });
            // Taps on the wrapper around the content reach this listener, because rootLayout
            // consumes its own clicks.
            this.rootWrapperView.setOnClickListener(new BackgroundClickListener(this));
        }
        // Registers onGlobalLayout for keyboard detection. onDestroy removes it again.
        this.rootWrapperView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }
    
    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Removing the listener keeps onGlobalLayout from running for this activity after it is
        // destroyed.
        this.rootWrapperView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }
    
    @Override
    public final void onGlobalLayout() {
        final Rect rect = new Rect();
        // The visible display frame excludes areas covered by system windows such as the soft
        // keyboard, so a frame shorter than the root view signals the keyboard.
        this.rootWrapperView.getWindowVisibleDisplayFrame(rect);
        final int rootHeight = this.rootWrapperView.getRootView().getHeight();
        // Difference between root view height and visible frame height, larger minus smaller
        int larger = rect.bottom - rect.top;
        int smaller;
        if (rootHeight >= larger) {
            larger = this.rootWrapperView.getRootView().getHeight();
            smaller = rect.bottom - rect.top;
        }
        else {
            smaller = this.rootWrapperView.getRootView().getHeight();
        }
        final int heightDiff = larger - smaller;
        // The keyboard counts as visible when the gap exceeds 15% of the larger height. A 2400 px
        // root and a 1500 px frame give a gap of 900, which is above 360, so the keyboard is
        // visible.
        final boolean visible = heightDiff > larger * 0.15;
        if (visible == this.keyboardVisible) {
            return;
        }
        this.keyboardVisible = visible;
        final JSONObject jsonObject = new JSONObject();
        if (visible) {
            try {
                jsonObject.put("status", "show");
                // The height is converted to dp with xdpi over 160 rather than with density, so a
                // 900 px gap at xdpi 480 gives 300.
                jsonObject.put("height", Math.round(heightDiff / (this.getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT)));
                JsEventDispatcher.getInstance().dispatch("onKeyboardVisibleChanged", jsonObject);
            }
            catch (JSONException ex) {
                TagLogger.error("H5TransparentActivity.onGlobalLayout", "SDK:" + Build.VERSION.SDK_INT + "Exception:" + ex);
            }
        }
        else {
            try {
                jsonObject.put("status", "hide");
                // On hide the height is sent as the raw pixel difference, with no conversion to
                // dp.
                jsonObject.put("height", heightDiff);
                JsEventDispatcher.getInstance().dispatch("onKeyboardVisibleChanged", jsonObject);
            }
            catch (JSONException ex2) {
                TagLogger.error("H5TransparentActivity.onGlobalLayout", "SDK:" + Build.VERSION.SDK_INT + "Exception:" + ex2);
            }
        }
    }
}
