/*
 * Picks the remote security pre-init settings for one product from the "pl_sec" array of the
 * loaded remote config. Each entry is wrapped in a ProductConfig that applies defaults: a missing
 * "enable" means true, and an empty "v" accepts any version. getCheckoutAppPreloadConfig returns
 * the first entry whose product, platform and version all match, or null when the array is absent
 * or nothing matches. It ignores the enable flag, so callers must check isEnable themselves.
 */
package com.alipay.ams.component.framework.foundation.service.security;

import a.VersionUtil;

import android.text.TextUtils;

import m7.PlatformMatcher;

import org.json.JSONArray;
import org.json.JSONObject;

import v6.RemoteConfigService;

public class SecurityPreloadConfig {

    public static final class ProductConfig {
        private final JSONObject jsonObject;
        private final String product;
        private final boolean enable;
        private final String version;
        private final String platform;

        public ProductConfig(JSONObject json) {
            this.jsonObject = json;
            this.product = json.optString("product", "");
            this.enable = json.optBoolean("enable", true);
            this.version = json.optString("v", "");
            this.platform = json.optString("platform", "");
        }

        public String getProduct() {
            return product;
        }

        /**
         * enable is tested last, so a disabled entry still has to match the platform and version
         * before it reports false.
         */
        public boolean isEnable(String versionName) {
            return isMatchAndroid() && isValidVersion(versionName) && enable;
        }

        public boolean isMatchAndroid() {
            return PlatformMatcher.matches(platform);
        }

        public boolean isValidVersion(String versionName) {
            // An absent or empty "v" key leaves version as "", which accepts every versionName.
            if (TextUtils.isEmpty(version)) {
                return true;
            }
            return VersionUtil.isVersionMatch(versionName, version);
        }

        @Override
        public String toString() {
            return jsonObject.toString();
        }
    }

    public static ProductConfig getCheckoutAppPreloadConfig(RemoteConfigService remoteConfigService, String product,
                                                            String sdkVersion) {
        JSONArray pl_sec_arr = remoteConfigService.remoteConfigLoader.getConfig().optJSONArray("pl_sec");
        if (pl_sec_arr != null) {
            for (int i = 0; i < pl_sec_arr.length(); ++i) {
                JSONObject json = pl_sec_arr.optJSONObject(i);
                final ProductConfig appPlSecConfig = new ProductConfig(json);
                // Entries are tried in array order. A later entry for the same product is used
                // only when every earlier one fails the platform or version test.
                if (appPlSecConfig.getProduct().equals(product)) {
                    if (appPlSecConfig.isMatchAndroid() && appPlSecConfig.isValidVersion(sdkVersion)) {
                        return appPlSecConfig;
                    }
                }
            }
        }
        return null;
    }

}
