package android.support.v4.media;

import java.util.Arrays;

/**
 * Screen orientation names, as in ActivityInfo.SCREEN_ORIENTATION_*, to their values.
 */
public final class ScreenOrientation {
    // Listed from UNSPECIFIED (-1) on, so a name's value is its index less one.
    private static final String[] NAMES = {"UNSPECIFIED", "LANDSCAPE", "PORTRAIT", "USER", "BEHIND", "SENSOR",
            "NOSENSOR", "SENSOR_LANDSCAPE", "SENSOR_PORTRAIT", "REVERSE_LANDSCAPE", "REVERSE_PORTRAIT",
            "FULL_SENSOR", "USER_LANDSCAPE", "USER_PORTRAIT", "FULL_USER", "LOCKED"};

    public static int valueOf(String name) {
        int index = Arrays.asList(NAMES).indexOf(name);
        if (index < 0) {
            throw new IllegalArgumentException("unknown screen orientation: " + name);
        }
        return index - 1;
    }
}
