/*
 * Keeps the Unity plugin's state in one private SharedPreferences file: the app id, the
 * configuration fields needed to rebuild a Configuration, whether the plugin has called
 * initialize, and a first-boot flag. saveConfiguration and loadConfiguration use the same keys, so
 * UnityApplication can re-initialize the SDK on later starts from what was saved. Every write uses
 * apply, so a value is readable at once but reaches disk asynchronously.
 */
package jp.co.privonia.sdk.majin.unityplugin;

import android.content.Context;
import android.content.SharedPreferences;

import jp.co.privonia.sdk.messaging.PrivoniaMessaging;

/**
 * What the Unity plugin keeps between app starts: the appId, the configuration it initialized
 * the SDK with, and whether it has initialized the SDK once.
 */
class Preferences {
    private final SharedPreferences prefs;

    Preferences(Context context) {
        prefs = context.getSharedPreferences("jp.co.privonia.sdk.majin.unityplugin", Context.MODE_PRIVATE);
    }

    void saveConfiguration(PrivoniaMessaging.Configuration configuration) {
        PrivoniaMessaging.Configuration.NotificationStyle style = configuration.getNotificationStyle();
        // The notification option is stored as its enum ordinal and read back through
        // NotificationOption.fromInteger, so reordering the enum constants would change the
        // meaning of values already stored.
        prefs.edit()
                .putBoolean("sandboxModeEnabled", configuration.isSandboxModeEnabled())
                .putBoolean("notificationEnabled", configuration.isNotificationEnabled())
                .putString("notificationTitle", style.getNotificationTitle())
                .putString("notificationIcon", style.getNotificationIcon())
                .putBoolean("notificationPopupEnabled", style.isNotificationPopupEnabled())
                .putInt("notificationOption", style.getNotificationOption().ordinal())
                .putString("summaryForStackedNotifications", style.getSummaryForStackedNotifications())
                .apply();
    }

    /**
     * Each key falls back to its default when nothing was saved: title null, popup off, option 1
     * passed to fromInteger, summary null, sandbox off and notifications on. So loading before any
     * save still yields a complete Configuration.
     */
    PrivoniaMessaging.Configuration loadConfiguration() {
        PrivoniaMessaging.Configuration.NotificationStyle style = new PrivoniaMessaging.Configuration.NotificationStyle()
                .setNotificationTitle(prefs.getString("notificationTitle", null))
                .setNotificationIcon(prefs.getString("notificationIcon", ""))
                .setNotificationPopupEnabled(prefs.getBoolean("notificationPopupEnabled", false))
                .setNotificationOption(PrivoniaMessaging.Configuration.NotificationOption.fromInteger(
                        prefs.getInt("notificationOption", 1)))
                .setSummaryForStackedNotifications(prefs.getString("summaryForStackedNotifications", null));
        return new PrivoniaMessaging.Configuration()
                .setSandboxModeEnabled(prefs.getBoolean("sandboxModeEnabled", false))
                .setNotificationEnabled(prefs.getBoolean("notificationEnabled", true))
                .setNotificationStyle(style);
    }

    /**
     * Returns an empty string until setAppId has been called.
     */
    String getAppId() {
        return prefs.getString("appId", "");
    }

    void setAppId(String appId) {
        prefs.edit().putString("appId", appId).apply();
    }

    /**
     * Stays false until setInitializeCalledInPlugin(true) is called; UnityApplication
     * re-initializes the SDK at startup only when this is true.
     */
    boolean didInitializeCalledInPlugin() {
        return prefs.getBoolean("initializeCalledInPlugin", false);
    }

    void setInitializeCalledInPlugin(boolean called) {
        prefs.edit().putBoolean("initializeCalledInPlugin", called).apply();
    }

    void setUnityFirstBoot(boolean firstBoot) {
        prefs.edit().putBoolean("unityFirstBoot", firstBoot).apply();
    }
}
