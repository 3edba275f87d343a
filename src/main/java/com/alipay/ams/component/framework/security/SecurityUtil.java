/*
 * Reads two device values and reports each through a ParamCallback. Each read calls exactly one of
 * onSuccess or onFailed. The advertising id is read on a TaskExecutor thread, the security code on
 * the caller's thread. getApdidTokenJson wraps a token as JSON.
 */
package com.alipay.ams.component.framework.security;

import android.content.Context;

import com.alipay.alipaysecuritysdk.face.APSecuritySdk;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.json.JSONException;
import org.json.JSONObject;

import r5.TaskExecutor;

/**
 * Reads the device values that the security service reports.
 */
public final class SecurityUtil {
    public interface ParamCallback {
        void onSuccess(String param);

        void onFailed(String errorMsg);
    }

    /** The advertising id, read off the main thread. */
    public static void getAdidCode(final Context context, final ParamCallback callback) {
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String id;
                try {
                    // The advertising-id lookup blocks, so it runs on the executor. Both callbacks
                    // then fire on that thread, not the caller's.
                    id = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
                } catch (Exception e) {
                    callback.onFailed("get advertising id failed: " + e);
                    return;
                }
                // onSuccess is outside the try, so an exception from the callback itself is not
                // turned into onFailed.
                callback.onSuccess(id);
            }
        });
    }

    /** The security code of the initialised security SDK; a failure before init. */
    public static void getSecurityCode(ParamCallback callback) {
        String code;
        try {
            // This runs on the caller's thread, so the callback fires before getSecurityCode
            // returns.
            code = APSecuritySdk.getInstance().getSecurityCode();
        } catch (Exception e) {
            callback.onFailed("get security code failed: " + e);
            return;
        }
        callback.onSuccess(code);
    }

    public static String getApdidTokenJson(String token) {
        try {
            // A null token becomes an empty string, giving {"apdidToken":""}.
            return new JSONObject().put("apdidToken", token == null ? "" : token).toString();
        } catch (JSONException e) {
            return new JSONObject().toString();
        }
    }
}
