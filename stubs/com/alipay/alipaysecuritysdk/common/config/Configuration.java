/*
 * Stand-in for the security SDK's Configuration, which no registry serves: the settings that
 * APSecuritySdk.configuration takes, with only the factory that the project calls.
 */
package com.alipay.alipaysecuritysdk.common.config;

import java.util.Map;

public final class Configuration {
    public final String productKey;

    private Configuration(String productKey) {
        this.productKey = productKey;
    }

    public static Configuration createConfiguration(String productKey, int mode, Map<String, String> extras,
                                                    boolean debug, String version) {
        return new Configuration(productKey);
    }
}
