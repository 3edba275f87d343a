/*
 * Stand-in for the security SDK's device token, which no registry serves. initToken answers on
 * another thread: a token made for the app name once APSecuritySdk.init succeeded, a failure before.
 */
package com.alipay.alipaysecuritysdk.face;

import com.alipay.alipaysecuritysdk.common.model.InitResultListener;
import com.alipay.alipaysecuritysdk.common.model.TokenResult;

import java.util.Map;
import java.util.UUID;

public final class APDID {
    public static void initToken(final String appName, final Map<String, String> aliveKeys, final InitResultListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (APSecuritySdk.getInstance().appName == null) {
                    listener.onResult(false, null, "security sdk not initialised");
                    return;
                }
                TokenResult result = new TokenResult();
                result.apdidToken = appName + "-" + UUID.nameUUIDFromBytes((appName + APSecuritySdk.getInstance().getSecurityCode()).getBytes());
                listener.onResult(true, result, "success");
            }
        }, "APDID").start();
    }
}
