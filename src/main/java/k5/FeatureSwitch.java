package k5;

import f7.SdkConfiguration;

public final class FeatureSwitch {
    /**
     * True when the caller switched the named feature on; a null configuration switches nothing.
     */
    public static boolean isFeatureDisabled(SdkConfiguration configuration, String name) {
        return configuration != null && Boolean.TRUE.equals(configuration.featureSwitches.get(name));
    }
}
