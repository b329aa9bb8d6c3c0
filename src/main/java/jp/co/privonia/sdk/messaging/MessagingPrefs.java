/*
 * Wraps the SDK's private SharedPreferences file with typed getters and setters for the stored
 * configuration, the local-notification envelopes by label and the intent id counter. Each getter
 * returns its default when the key is absent, and each setter applies at once through one editor
 * shared by this instance. NotificationStore keeps received notification JSON in a separate file
 * keyed by save time. NotificationIdGenerator hands out notification ids from the main file
 * through its own editor.
 */
package jp.co.privonia.sdk.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

class MessagingPrefs {
    private SharedPreferences prefs;
    /**
     * One editor is kept for all writes, and each put is followed by apply, so no write waits for
     * a later call.
     */
    private SharedPreferences.Editor editor;

    MessagingPrefs(Context context) {
        prefs = context.getSharedPreferences("jp.co.privonia.sdk.messaging", Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    private int getIntPref(String key, int defaultValue) {
        if (!prefs.contains(key)) {
            return defaultValue;
        }

        return prefs.getInt(key, defaultValue);
    }

    private boolean getBooleanPref(String key, boolean defaultValue) {
        if (!prefs.contains(key)) {
            return defaultValue;
        }

        return prefs.getBoolean(key, defaultValue);
    }

    private String getStringPref(String key, String defaultValue) {
        if (!prefs.contains(key)) {
            return defaultValue;
        }

        return prefs.getString(key, defaultValue);
    }

    private void putIntPref(String key, int value) {
        editor.putInt(key, value);
        editor.apply();
    }

    private void putBooleanPref(String key, boolean value) {
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * A null value is ignored, so the previously stored string is kept rather than cleared.
     */
    private void putStringPref(String key, String value) {
        if (value == null) {
            return;
        }

        editor.putString(key, value);
        editor.apply();
    }

    /**
     * A missing counter reads as 0, so MessagingCore's first nextIntentId call yields 1.
     */
    int getIntentIdCounter() {
        final String key = "intentIdCounter";
        if (!prefs.contains(key)) {
            return 0;
        }

        return prefs.getInt(key, 0);
    }

    /**
     * Returns an empty string when nothing is stored for the label; cancelLocalNotification treats
     * that as nothing to cancel.
     */
    String getLocalNotificationEnvelop(String label) {
        String key = "localNotificationEnvelop_" + label;
        if (!prefs.contains(key)) {
            return "";
        }

        return prefs.getString(key, "");
    }

    void setIntentIdCounter(int value) {
        editor.putInt("intentIdCounter", value);
        editor.apply();
    }

    void saveLocalNotificationEnvelop(String envelop, String label) {
        String key = "localNotificationEnvelop_" + label;
        editor.putString(key, envelop);
        editor.apply();
    }

    /**
     * Stored as the enum's ordinal. Reordering NotificationOption's constants changes what saved
     * values map back to in getNotificationOption.
     */
    void setNotificationOption(PrivoniaMessaging.Configuration.NotificationOption option) {
        putIntPref("notificationOption",
                option.ordinal());
    }

    void setNotificationPopupEnabled(boolean enabled) {
        putBooleanPref("notificationPopupEnabled",
                enabled);
    }

    String getSummaryForStackedNotifications() {
        return getStringPref("summaryForStackedNotifications", "");
    }

    void removeLocalNotificationEnvelop(String label) {
        String key = "localNotificationEnvelop_" + label;
        if (!prefs.contains(key)) {
            return;
        }

        editor.remove(key);
        editor.apply();
    }

    void setNotificationEnabled(boolean enabled) {
        putBooleanPref("notificationEnabled", enabled);
    }

    void setSummaryForStackedNotifications(String text) {
        putStringPref("summaryForStackedNotifications", text);
    }

    void setSandboxModeEnabled(boolean enabled) {
        putBooleanPref("sandboxModeEnabled", enabled);
    }

    boolean isNotificationPopupEnabled() {
        return getBooleanPref("notificationPopupEnabled",
                false);
    }

    PrivoniaMessaging.Configuration.NotificationOption getNotificationOption() {
        return PrivoniaMessaging.Configuration.NotificationOption.fromInteger(getIntPref("notificationOption",
                0));
    }

    void setNotificationTitle(String text) {
        putStringPref("notificationTitle", text);
    }

    String getNotificationTitle() {
        return getStringPref("notificationTitle", "");
    }

    void setNotificationIcon(String icon) {
        putStringPref("notificationIcon", icon);
    }

    String getNotificationIcon() {
        return getStringPref("notificationIcon", "");
    }

    void setAppId(String appId) {
        putStringPref("appId", appId);
    }

    void setSaveConfigurationVersion(String version) {
        putStringPref("saveConfigurationVersion", version);
    }

    /**
     * Defaults to true, so notifications count as enabled until they are explicitly turned off.
     */
    boolean isNotificationEnabledPref() {
        return getBooleanPref("notificationEnabled", true);
    }

    String getAppId() {
        return getStringPref("appId", "");
    }

    /**
     * Also defaults to true when it has never been saved.
     */
    boolean isSandboxModeEnabled() {
        return getBooleanPref("sandboxModeEnabled", true);
    }

    String getSaveConfigurationVersion() {
        return getStringPref("saveConfigurationVersion", "");
    }

    /**
     * Stays true until clearFirstBoot is called, which MessagingCore does only after resetting the
     * Firebase instance.
     */
    boolean isFirstBoot() {
        return getBooleanPref("firstBoot", true);
    }

    void clearFirstBoot() {
        putBooleanPref("firstBoot", false);
    }

    static class NotificationStore
    {
        // Newest first: keys are the save timestamps in milliseconds.
        static List<String> getAllNotifications(Context context) {
            SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("jp.co.privonia.sdk.messaging.notifications", Context.MODE_PRIVATE);

            // Every key must parse as a long for the comparator below; saveNotification writes
            // only numeric keys.
            Map<String, String> list = (Map<String, String>) prefs.getAll();
            if (null == list || list.isEmpty()) {
                return new ArrayList<String>();
            }

            Comparator<String> sorter = new Comparator<String>()
            {
                @Override
                public int compare(String lhs, String rhs) {
                    // Sorts in numeric descending order: keys "5" and "12" give "12" then "5",
                    // where string comparison would rank "5" above "12".
                    return Long.valueOf(rhs).compareTo(Long.valueOf(lhs));
                }
            };

            Map<String, String> sortedMap = new TreeMap<String, String>(sorter);
            sortedMap.putAll(list);
            return new ArrayList<String>(sortedMap.values());
        }

        static public void saveNotification(Context context, String json) {
            SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(
                    "jp.co.privonia.sdk.messaging.notifications",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            // A later key is taken when one was saved in the same millisecond, so neither is lost.
            long key = System.currentTimeMillis();
            while (prefs.contains(String.valueOf(key))) {
                key++;
            }
            editor.putString(String.valueOf(key), json);
            editor.apply();
        }

        static public void clearNotifications(Context context) {
            SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("jp.co.privonia.sdk.messaging.notifications", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // Removes every saved notification in this separate file and leaves the main
            // preferences untouched.
            editor.clear();
            editor.apply();
        }
    }

    static class NotificationIdGenerator
    {
        /**
         * Reads the stored id, defaulting to 1, and wraps it to 1 at Integer.MAX_VALUE. It then
         * increments the id before saving and returning it, so the first call returns 2, and a
         * stored MAX_VALUE is followed by 2.
         */
        static int nextNotificationId(Context context) {
            SharedPreferences prefs = context.getSharedPreferences("jp.co.privonia.sdk.messaging", Context.MODE_PRIVATE);

            int currentId = prefs.getInt("notificationId", 1);
            if (currentId >= Integer.MAX_VALUE) {
                currentId = 1;
            }

            SharedPreferences.Editor editor = prefs.edit();
            currentId += 1;
            editor.putInt("notificationId", currentId);
            editor.apply();

            return currentId;
        }
    }
}
