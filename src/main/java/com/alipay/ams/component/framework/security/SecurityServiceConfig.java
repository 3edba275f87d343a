/*
 * Builds scene keys and persists InitParam values in a private SharedPreferences file. Each param
 * is stored as a small JSON string holding its content and scene, so a saved param can be read
 * back after the process restarts.
 */
package com.alipay.ams.component.framework.security;

import android.content.Context;

import i6.InitParam;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Security scenes, and the init params stored per key so that they outlive the process.
 */
public final class SecurityServiceConfig {
    private static final String PREFERENCES = "security_init_params";

    public static String getSceneByProductInfo(String appId, String productName) {
        // For example, product "pay" with app id "123" gives "pay_123"; a null part appears as
        // "null".
        return productName + "_" + appId;
    }

    /** Returns null when no param is stored under the key. */
    public static InitParam getInitParamByProductScene(Context context, String key) {
        String stored = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(key, null);
        if (stored == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(stored);
            InitParam param = new InitParam();
            // With a null fallback, a field the stored JSON lacks reads back as null.
            param.content = json.optString("content", null);
            param.scene = json.optString("scene", null);
            return param;
        } catch (JSONException e) {
            return null;
        }
    }

    public static void saveInitParamByProductScene(Context context, String key, InitParam param) {
        try {
            // JSONObject.put with a null value removes the key, so a null content or scene is not
            // stored and reads back as null.
            String stored = new JSONObject().put("content", param.content).put("scene", param.scene).toString();
            // apply writes in the background and returns at once.
            context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(key, stored).apply();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
