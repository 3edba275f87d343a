/*
 * Shows a web page as a full-screen popup with no status bar. onCreate sets the fullscreen flag
 * before the base creation runs. It then wires the close buttons and title bar through
 * setupNavigationBar, paints the status bar black and attaches the renderer.
 */
package com.alipay.plus.webview.card.view;

import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.whjy.huoguodq.R;

import logging.Logger;

public class FullScreenPopupActivity extends H5TransparentBaseActivity
{
    @Override
    public final int getLayoutId() {
        return R.layout.alipay_activity_fullscreen_popup_layout;
    }

    @Override
    public final void onCreate(Bundle bundle) {
        this.showStatusBar = false;
        // The flag and showStatusBar are set before super.onCreate, so both are already in place
        // when the base creation runs.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(bundle);
        this.setupNavigationBar();
        final int color = this.getResources().getColor(R.color.alipay_color_black);
        final Window window = this.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
        this.renderer.attach(this);
        Logger.info("FullScreenPopupActivity", "lifecycle-h5sub-H5SubTransparentActivity:onCreate()");
    }
}
