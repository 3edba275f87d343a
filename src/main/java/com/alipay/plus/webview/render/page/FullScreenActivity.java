package com.alipay.plus.webview.render.page;

import android.os.Bundle;
import android.view.Window;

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
        dispatchBackPressToWeb();
    }

    @Override
    public final void onCreate(Bundle bundle) {
        // This must be set before super.onCreate, which reads showStatusBar near its end.
        // Otherwise the base class would turn the status bar white with dark icons.
        this.showStatusBar = false;
        Window window = getWindow();
        window.addFlags(1024);
        window.clearFlags(67108864);
        window.addFlags(Integer.MIN_VALUE);
        window.setStatusBarColor(0);
        window.getDecorView().setSystemUiVisibility(1282);
        super.onCreate(bundle);
        Logger.log("FullLandScreenPopupActivity", "FullLandScreenPopupActivity:onCreate()");
    }
}
