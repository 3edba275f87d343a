/*
 * Static helpers that write info, warning and error lines to Android's Log.
 */
package sb;

import android.util.Log;

import f7.SdkConfiguration;

public final class SdkLogger {
    public static void logInfo(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void logWarning(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void logException(String tag, Throwable throwable) {
        Log.e(tag, String.valueOf(throwable), throwable);
    }

    /**
     * Logs an error of the product's integration under its code.
     */
    public static void reportError(SdkConfiguration configuration, String code, String message, Throwable throwable) {
        // The message reads code#productName#message, as in E1#CASHIER#failed. configuration must
        // not be null, and a null productName prints as null.
        Log.e("SdkError", code + "#" + configuration.productName + "#" + message, throwable);
    }
}
