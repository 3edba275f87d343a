/*
 * Thin wrappers over android.util.Log at error, warn and debug level. getDensity returns the
 * display's density factor from the context's resources.
 */
package common;

import android.content.Context;
import android.util.Log;

public final class TagLogger {
    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }
}
