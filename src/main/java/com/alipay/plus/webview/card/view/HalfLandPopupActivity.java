/*
 * Shows a web page as a landscape side panel. onCreate forces landscape and fullscreen before the
 * base creation and stops early if the bundle has no url. Otherwise it sizes the window to about
 * half the screen width and full height, sets its gravity, wires the navigation bar, starts
 * keyboard monitoring and attaches the renderer. The KeyboardMonitor keeps the content view and
 * its layout listener so that onDestroy can remove the listener. onResume and onWindowFocusChanged
 * re-apply immersive mode, and a visibility listener re-applies it whenever the system bars
 * change.
 */
package com.alipay.plus.webview.card.view;

import common.TagLogger;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import widget.RoundedWebView;

import events.KeyboardLayoutListener;
import events.KeyboardMonitor;

import com.whjy.huoguodq.R;

import listener.HalfLandListener;

import logging.Logger;

public class HalfLandPopupActivity extends H5TransparentBaseActivity
{
    public static final int DEFAULT_STATE = 0;
    /** Immersive: the navigation and status bars hidden, the content laid out behind them. */
    private static final int IMMERSIVE_FLAGS = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
    /**
     * Created in onCreate only when a url is present; otherwise it stays null, which onDestroy
     * checks for.
     */
    public KeyboardMonitor keyboardMonitor;
    
    @Override
    public final int getLayoutId() {
        return R.layout.alipay_activity_halfland_popup_layout;
    }
    
    @Override
    public final void onCreate(final Bundle bundle) {
        try {
            // This is set before super.onCreate, and a failure is only logged.
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        catch (Exception ex) {
            TagLogger.error("HalfLandPopupActivity.onCreate", "SDK:" + Build.VERSION.SDK_INT + "Exception:" + ex);
        }
        this.showStatusBar = false;
        // The flag and showStatusBar are set before super.onCreate, so both are in place when the
        // base creation runs.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(bundle);
        if (TextUtils.isEmpty(this.renderBundle.url)) {
            // With an empty url the window keeps its default size, no keyboard monitor exists and
            // no renderer is attached.
            return;
        }
        final Window window = this.getWindow();
        final WindowManager.LayoutParams attributes = window.getAttributes();
        // The bounds are 438 dp and 466 dp in pixels. At density 3 they are 1314 and 1398.
        final int minWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 438.0f, this.getResources().getDisplayMetrics());
        final int maxWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 466.0f, this.getResources().getDisplayMetrics());
        Logger.info("HalfLandPopupActivity", "HalfLand -> minWidth:" + minWidth + " maxWidth:" + maxWidth);
        final int widthPixels = this.getResources().getDisplayMetrics().widthPixels;
        Logger.info("HalfLandPopupActivity", "HalfLand -> screenWidth:" + widthPixels + " screenHeight:" + this.getResources().getDisplayMetrics().heightPixels);
        // Half the screen width, clamped between the minimum and maximum width
        int showWidth;
        // A 2400 px wide screen at density 3 has a half of 1200, below 1314, so the width is 1314.
        // A 3000 px screen has a half of 1500, above 1398, so the width is 1398.
        if (widthPixels / 2 >= minWidth) {
            showWidth = ((widthPixels / 2 > maxWidth) ? maxWidth : (widthPixels / 2));
        }
        else {
            showWidth = minWidth;
        }
        // The logged dp value uses xdpi over 160, not density.
        Logger.info("HalfLandPopupActivity", "HalfLand -> showWidth:" + showWidth + " showDp: " + Math.round(showWidth / (this.getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT)));
        attributes.width = showWidth;
        attributes.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(attributes);
        // windowGravity 1 centres the window. Anything else pins it to the bottom right.
        if (this.renderBundle.windowGravity == 1) {
            window.setGravity(Gravity.CENTER);
        }
        else {
            window.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
        }
        window.getDecorView().setBackgroundColor(Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Logger.info("HalfLandPopupActivity", "HalfLand -> set setSystemUiVisibility()... ");
            // The content lays out behind a hidden status bar.
            this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
        this.setupNavigationBar();
        final KeyboardMonitor monitor = new KeyboardMonitor();
        this.keyboardMonitor = monitor;
        monitor.callback = new HalfLandListener(this);
        final View contentView = this.getWindow().getDecorView().findViewById(android.R.id.content);
        monitor.contentView = contentView;
        // The same listener object is kept on the monitor so that onDestroy can remove exactly
        // what was added here.
        monitor.layoutListener = new KeyboardLayoutListener(monitor);
        if (contentView != null) {
            contentView.getViewTreeObserver().addOnGlobalLayoutListener(monitor.layoutListener);
        }
        // Reached only with a url present, after the window is sized and the navigation bar is set
        // up.
        this.renderer.attach(this);
        Logger.info("HalfLandPopupActivity", "lifecycle-h5sub-H5SubTransparentActivity:onCreate()");
    }
    
    @Override
    public final void onDestroy() {
        final KeyboardMonitor monitor = this.keyboardMonitor;
        if (monitor != null) {
            final View contentView = monitor.contentView;
            if (contentView != null) {
                contentView.getViewTreeObserver().removeOnGlobalLayoutListener(monitor.layoutListener);
            }
        }
        super.onDestroy();
    }
    
    @Override
    public final void onResume() {
        super.onResume();
        if (this.webView != null) {
            ((RoundedWebView)this.webView).setRoundCorner(this);
        }
        // Immersive: hide navigation and status bars
        this.getWindow().getDecorView().setSystemUiVisibility(IMMERSIVE_FLAGS);
    }
    
    @Override
    public final void onWindowFocusChanged(final boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Re-applied on every focus change. The listener set next re-applies the flags on any
        // visibility change and replaces the listener from the previous focus change.
        this.getWindow().getDecorView().setSystemUiVisibility(IMMERSIVE_FLAGS);
        this.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public final void onSystemUiVisibilityChange(final int visibility) {
                HalfLandPopupActivity.this.getWindow().getDecorView().setSystemUiVisibility(IMMERSIVE_FLAGS);
            }
        });
    }
}
