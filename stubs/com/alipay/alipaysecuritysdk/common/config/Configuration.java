/*
 * Stand-in for the security SDK's Configuration, which no registry serves: the settings that
 * APSecuritySdk.configuration takes, with only the factory that the project calls.
 */
package com.alipay.alipaysecuritysdk.common.config;

import java.util.Map;

public final class Configuration {
    public final String productKey;
    public final int mode;
    public final Map<String, String> extras;
    public final boolean debug;
    public final String version;

    private Configuration(String productKey, int mode, Map<String, String> extras, boolean debug, String version) {
        this.productKey = productKey;
        this.mode = mode;
        this.extras = extras;
        this.debug = debug;
        this.version = version;
    }

    public static Configuration createConfiguration(String productKey, int mode, Map<String, String> extras,
                                                    boolean debug, String version) {
        return new Configuration(productKey, mode, extras, debug, version);
    }
}
