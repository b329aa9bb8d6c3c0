/*
 * Stores the viewer id, the push-registration flag and the last opened message id in a private
 * preferences file, and reads the push token from FirebaseInstanceId. It also holds a foreground
 * flag shared by the whole process. Setters use apply, so a new value is readable at once but
 * reaches disk later.
 */
package jp.co.privonia.sdk.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.iid.FirebaseInstanceId;

/**
 * The viewer's registration state, kept in its own preferences file.
 */
class UserStore {
    // Whether an activity of this process is started: it lives as long as the process.
    private static boolean inForeground;
    private final SharedPreferences prefs;

    UserStore(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("jp.co.privonia.sdk.messaging.viewer", Context.MODE_PRIVATE);
    }

    /**
     * Because the stored default is an empty string, this stays false until a non-empty id has
     * been set.
     */
    boolean hasViewerId() {
        return !getViewerId().isEmpty();
    }

    String getViewerId() {
        return prefs.getString("viewerId", "");
    }

    void setViewerId(String viewerId) {
        prefs.edit().putString("viewerId", viewerId).apply();
    }

    boolean isPushRegistered() {
        return prefs.getBoolean("pushRegistered", false);
    }

    void setPushRegistered(boolean registered) {
        prefs.edit().putBoolean("pushRegistered", registered).apply();
    }

    String getPushToken() {
        return FirebaseInstanceId.getInstance().getToken();
    }

    void saveOpenedMessageId(String messageId) {
        prefs.edit().putString("openedMessageId", messageId).apply();
    }

    boolean isInForeground() {
        return inForeground;
    }

    /**
     * The flag is static, so a change made through any instance is visible to all, and it starts
     * as false in every new process.
     */
    void setInForeground(boolean inForeground) {
        UserStore.inForeground = inForeground;
    }
}
