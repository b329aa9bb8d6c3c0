/*
 * Bridges Unity calls to PrivoniaTracker. One Configuration object is filled by the posted setters
 * and passed to PrivoniaTracker.initialize, so settings must be posted before initialize to be
 * part of that call. Getters read the configuration directly on the caller's thread, so a getter
 * right after a setter may still return the old value until the setter's Runnable has run on the
 * main looper.
 */
package jp.co.privonia.sdk.majin.unityplugin;

import android.os.Handler;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

import jp.co.privonia.sdk.dmp.PrivoniaTracker;

@SuppressWarnings({"unused", "WeakerAccess"})
public class UnityTrackerPlugin {
    private static final String MESSAGE_OBJECT_NAME = "MAJIN";

    private PrivoniaTracker.Configuration configuration;

    private UnityTrackerPlugin() {
        configuration = new PrivoniaTracker.Configuration();
    }

    // Pairs up consecutive elements as key/value entries.
    private Map<String, String> convertToMap(String[] array) {
        Map<String, String> map = new HashMap<>();

        // Steps by two: ["a","1","b","2"] gives a=1 and b=2, a repeated key keeps its last value,
        // and an odd length throws ArrayIndexOutOfBoundsException when it reads the missing value.
        for (int i = 0; i < array.length; i += 2) {
            map.put(array[i], array[i + 1]);
        }

        return map;
    }

    private String getMessageObjectName() {
        return MESSAGE_OBJECT_NAME;
    }

    public String getLocationAfterCVTracking() {
        return configuration.getLocationAfterCVTracking();
    }

    public void initialize(final String trackingId) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Uses the application of the Unity activity that is current when the Runnable
                // runs.
                PrivoniaTracker.initialize(UnityPlayer.currentActivity.getApplication(), trackingId, configuration);
            }
        });
    }

    public boolean isInstalledAppsCollectionEnabled() {
        return configuration.isInstalledAppsCollectionEnabled();
    }

    public void pushEvent(final String tag) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                PrivoniaTracker.pushEvent(tag);
            }
        });
    }

    public void pushEvent(final String tag, final String[] params) {
        // Converted on the caller's thread, so a malformed array fails here, before anything is
        // posted.
        final Map<String, String> paramMap = convertToMap(params);

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                PrivoniaTracker.pushEvent(tag, paramMap);
            }
        });
    }

    public void setInstalledAppsCollectionEnabled(final boolean enabled) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                configuration.setInstalledAppsCollectionEnabled(enabled);
            }
        });
    }

    public void setLocationAfterCVTracking(final String applicationUrl) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                configuration.setLocationAfterCVTracking(applicationUrl);
            }
        });
    }
}
