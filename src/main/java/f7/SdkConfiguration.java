package f7;

import java.util.HashMap;
import java.util.Map;

/**
 * The caller's configuration of the SDK: its product and the feature switches it turned on.
 */
public class SdkConfiguration {
    public String productName;
    public final Map<String, Boolean> featureSwitches = new HashMap<>();
}
