/*
 * Receives the page's answer to a dispatched back event and only logs whether the page handled it,
 * with no further action.
 */
package com.alipay.plus.webview.render.page;

import callback.WebCallback;

import logging.Logger;

import org.json.JSONObject;

public final class BackPressCallback implements WebCallback {
    @Override
    public final void onCallback(JSONObject result, boolean handled) {
        Logger.log("StandardWebActivityTag", "onBackPressed: onWebCallback " + handled);
    }
}
