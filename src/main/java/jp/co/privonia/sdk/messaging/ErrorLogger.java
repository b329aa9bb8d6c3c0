package jp.co.privonia.sdk.messaging;

import android.app.Application;
import android.util.Log;

/**
 * Logs errors that the SDK catches, tagged with the host application's package.
 */
class ErrorLogger {
    private static Application application;

    static void setApplication(Application app) {
        application = app;
    }

    static void log(Throwable cause) {
        String packageName = application != null ? application.getPackageName() : "unknown";
        Log.e("PrivoniaMessaging", "error in " + packageName, cause);
    }
}
