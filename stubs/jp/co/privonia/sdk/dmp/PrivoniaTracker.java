/*
 * Stand-in for the maker's conversion tracker (jp.co.privonia.sdk.dmp), an ad service that is
 * not available here. It keeps the settings it is given and writes each call to the log under
 * the tag "PrivoniaTracker".
 */
package jp.co.privonia.sdk.dmp;

import android.app.Application;
import android.util.Log;

import java.util.Map;

public class PrivoniaTracker {
    private static final String TAG = "PrivoniaTracker";

    public static class Configuration {
        private String locationAfterCVTracking;
        private boolean installedAppsCollectionEnabled;

        public String getLocationAfterCVTracking() {
            return locationAfterCVTracking;
        }

        public void setLocationAfterCVTracking(String url) {
            locationAfterCVTracking = url;
        }

        public boolean isInstalledAppsCollectionEnabled() {
            return installedAppsCollectionEnabled;
        }

        public void setInstalledAppsCollectionEnabled(boolean enabled) {
            installedAppsCollectionEnabled = enabled;
        }
    }

    public static void initialize(Application application, String trackingId, Configuration configuration) {
        Log.i(TAG, "initialize " + trackingId + " locationAfterCV=" + configuration.getLocationAfterCVTracking()
                + " installedApps=" + configuration.isInstalledAppsCollectionEnabled());
    }

    public static void pushEvent(String tag) {
        Log.i(TAG, "pushEvent " + tag);
    }

    public static void pushEvent(String tag, Map<String, String> params) {
        Log.i(TAG, "pushEvent " + tag + " " + params);
    }
}
