/*
 * Stand-in for the security SDK's entry point, which no registry serves. init checks its arguments
 * and throws on a missing one; after it succeeds the SDK gives a security code for the install.
 */
package com.alipay.alipaysecuritysdk.face;

import android.content.Context;
import android.text.TextUtils;

import com.alipay.alipaysecuritysdk.common.config.Configuration;

import java.util.UUID;

public final class APSecuritySdk {
    private static final APSecuritySdk INSTANCE = new APSecuritySdk();
    private Configuration configuration;
    volatile String appName;
    private volatile String securityCode;

    public static APSecuritySdk getInstance() {
        return INSTANCE;
    }

    public APSecuritySdk configuration(Configuration configuration) {
        this.configuration = configuration;
        return this;
    }

    public synchronized void init(Context context, String appName, String secretKey) {
        if (context == null || configuration == null || TextUtils.isEmpty(configuration.productKey)
                || TextUtils.isEmpty(appName) || TextUtils.isEmpty(secretKey)) {
            throw new IllegalArgumentException("security sdk init: missing context, configuration, product key, app name or secret key");
        }
        if (securityCode == null) {
            securityCode = UUID.randomUUID().toString().replace("-", "");
        }
        this.appName = appName;
    }

    /** Throws before a successful init. */
    public String getSecurityCode() {
        if (securityCode == null) {
            throw new IllegalStateException("security sdk not initialised");
        }
        return securityCode;
    }
}
