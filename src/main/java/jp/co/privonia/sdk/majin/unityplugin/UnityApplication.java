package jp.co.privonia.sdk.majin.unityplugin;

import android.app.Application;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

import jp.co.privonia.sdk.messaging.PrivoniaMessaging;

/**
 * The Unity app's Application: it hands the SDK's callbacks to Unity, and once UnityPlugin has
 * initialized the SDK, initializes it again on each later start from what the plugin saved.
 */
public class UnityApplication extends Application implements PrivoniaMessaging.Callback {
    private static final String MESSAGE_OBJECT_NAME = "MAJIN";

    @Override
    public void onCreate() {
        super.onCreate();

        Preferences preferences = new Preferences(this);
        if (preferences.didInitializeCalledInPlugin()) {
            PrivoniaMessaging.Configuration configuration = preferences.loadConfiguration();
            configuration.setCallback(this);
            PrivoniaMessaging.initialize(this, preferences.getAppId(), configuration);
        }
    }

    private String toJson(PrivoniaMessaging.NotificationEvent event) {
        JSONObject json = new JSONObject();
        try {
            json.put("notificationId", event.getNotificationId());
            json.put("message", event.getMessage());
            json.put("extra", event.getExtra());
            json.put("isRemoteNotification", event.getRemoteNotification());
        } catch (JSONException e) {
            // keys are fixed and values are plain, so this does not happen
        }
        return json.toString();
    }

    @Override
    public void onRegisterPush() {
        UnityPlayer.UnitySendMessage(MESSAGE_OBJECT_NAME, "OnRegisterPush", "");
    }

    @Override
    public void onRegisterUser() {
        UnityPlayer.UnitySendMessage(MESSAGE_OBJECT_NAME, "OnRegisterUser", PrivoniaMessaging.getRegistrationId());
    }

    @Override
    public void onLaunchFromNotification(PrivoniaMessaging.NotificationEvent event) {
        UnityPlayer.UnitySendMessage(MESSAGE_OBJECT_NAME, "OnLaunchFromNotification", toJson(event));
    }

    @Override
    public void onReceiveNotification(PrivoniaMessaging.NotificationEvent event, boolean isActive) {
        UnityPlayer.UnitySendMessage(MESSAGE_OBJECT_NAME, "OnReceiveNotification", toJson(event));
    }
}
