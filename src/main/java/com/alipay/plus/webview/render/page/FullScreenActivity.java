/*
 * Shows the standard web container full screen. Before the base onCreate runs, it turns off the
 * base class's white status bar, hides the navigation bar and lays the content behind a
 * transparent status bar. It uses its own layout and sends back presses only to the page. The
 * nested Landscape subclass adds nothing of its own.
 */
package com.alipay.plus.webview.render.page;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.whjy.huoguodq.R;

import logging.Logger;

public class FullScreenActivity extends StandardWebActivity {

    public static class Landscape extends FullScreenActivity {
    }

    @Override
    public final int getLayoutId() {
        return R.layout.alipay_activity_fullscreen_land_popup_layout;
    }

    @Override
    public final void onBackPressed() {
        // Unlike the base class, this never falls back to WebView history or finish(). If the page
        // registered no "back" handler, the press does nothing.
        dispatchBackPressToWeb();
    }

    @Override
    public final void onCreate(Bundle bundle) {
        // Must be set before super.onCreate, because the base reads it at its end to decide
        // whether to paint the status bar white.
        this.showStatusBar = false;
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        super.onCreate(bundle);
        Logger.log("FullLandScreenPopupActivity", "FullLandScreenPopupActivity:onCreate()");
    }
}
