package jp.co.privonia.sdk.internal;

import android.util.Log;

/**
 * The SDK's own log output, written to android.util.Log under one tag.
 */
public class PrivoniaInternalLogger {
    private static final String TAG = "PrivoniaSDK";

    public static void logDebug(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void logError(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    public static void logException(Throwable cause) {
        Log.e(TAG, "exception in SDK", cause);
    }
}
