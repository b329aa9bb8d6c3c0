/*
 * Bridges calls from Unity to the PrivoniaMessaging SDK on Android. Methods that return a value
 * query the SDK directly on the calling thread, while most others post a Runnable to the main
 * looper and return at once, so their work runs later on the UI thread in posting order. The
 * setters fill one shared style and configuration, which initialize hands to Preferences and, on
 * its first run, to PrivoniaMessaging.initialize. A setter only affects that call if its Runnable
 * runs before initialize's.
 */
package jp.co.privonia.sdk.majin.unityplugin;

import android.os.Handler;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.util.Date;

import jp.co.privonia.sdk.messaging.CustomAttribute;
import jp.co.privonia.sdk.messaging.PrivoniaMessaging;

@SuppressWarnings({"unused", "WeakerAccess"})
public class UnityPlugin {
    // Mutated in place by the notification setters and also stored on configuration, so both refer
    // to the same object.
    private PrivoniaMessaging.Configuration.NotificationStyle style;
    private PrivoniaMessaging.Configuration configuration;

    // Starts from the NotificationStyle defaults: an empty icon, popups off and the MULTIPLE
    // option.
    private UnityPlugin() {
        style = new PrivoniaMessaging.Configuration.NotificationStyle();
        configuration = new PrivoniaMessaging.Configuration();
    }

    // Runs on the main thread with the application context of the Unity activity that is current
    // when the Runnable runs, not when this method is called.
    public void cancelLocalNotification(final String label) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                PrivoniaMessaging.cancelLocalNotification(UnityPlayer.currentActivity.getApplicationContext(), label);
            }
        });
    }

    // Has no body, so neither the configuration nor the style is released or reset.
    @SuppressWarnings("EmptyMethod")
    public void dispose() {
        // doing nothing
    }

    public void focus() {
        // doing nothing
    }

    // Not posted, because it must return a value; it runs on whatever thread calls it, as do the
    // other two getters here.
    public String getRegistrationId() {
        return PrivoniaMessaging.getRegistrationId();
    }

    public boolean hasOverlayPermission() {
        return PrivoniaMessaging.hasOverlayPermission(UnityPlayer.currentActivity);
    }

    public void initialize(final String appId) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The cast throws ClassCastException on the main thread unless the app's
                // Application subclass is UnityApplication.
                UnityApplication application = (UnityApplication) UnityPlayer.currentActivity.getApplication();
                Preferences preferences = new Preferences(application.getApplicationContext());

                // The application itself becomes the callback, so it must implement
                // PrivoniaMessaging.Callback.
                configuration.setCallback(application);

                configuration.setNotificationStyle(style);
                preferences.saveConfiguration(configuration);
                preferences.setAppId(appId);

                // The flag is persisted, so PrivoniaMessaging.initialize runs only on the first call
                // that finds it unset; later calls only refresh the saved configuration.
                if (!preferences.didInitializeCalledInPlugin()) {
                    preferences.setUnityFirstBoot(true);
                    PrivoniaMessaging.initialize(application, appId, configuration);
                    // Set after the call returns, and PrivoniaMessaging.initialize logs and
                    // swallows any Throwable, so the flag is stored even when core initialization
                    // failed and later calls never retry it.
                    preferences.setInitializeCalledInPlugin(true);
                }
            }
        });
    }

    public boolean isNotificationsEnabled() {
        return PrivoniaMessaging.isNotificationsEnabled();
    }

    public void requestOverlayPermission(final boolean showDescription) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                PrivoniaMessaging.requestOverlayPermission(UnityPlayer.currentActivity, showDescription);
            }
        });
    }

    // dateTime is in seconds since the epoch and is multiplied by 1000 for Date; for example, 90
    // becomes 90000 milliseconds.
    public void scheduleLocalNotification(final String text, final long dateTime, final String label) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                PrivoniaMessaging.scheduleLocalNotification(UnityPlayer.currentActivity.getApplicationContext(),
                        text, new Date(dateTime * 1000), label);
            }
        });
    }

    // Captures the params reference, so changes made to that object before the Runnable runs are
    // what gets sent.
    public void sendCustom(final CustomAttribute params) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                PrivoniaMessaging.sendCustom(params);
            }
        });
    }

    public void sendPageView(final String screenName) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                PrivoniaMessaging.sendPageView(screenName);
            }
        });
    }

    // Each style setter changes the shared style and sets it on configuration again, which keeps
    // configuration pointing at this object.
    public void setNotificationIcon(final String notificationIcon) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                style.setNotificationIcon(notificationIcon);
                configuration.setNotificationStyle(style);
            }
        });
    }

    public void setNotificationOption(final int notificationOption) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // fromInteger maps 0 to 3 onto NONE, MULTIPLE, OVERWRITE and STACK; any other
                // value, such as 9 or -1, yields NONE.
                style.setNotificationOption(
                        PrivoniaMessaging.Configuration.NotificationOption.fromInteger(notificationOption));
                configuration.setNotificationStyle(style);
            }
        });
    }

    public void setNotificationPopupEnabled(final boolean enabled) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                style.setNotificationPopupEnabled(enabled);
                configuration.setNotificationStyle(style);
            }
        });
    }

    public void setNotificationTitle(final String title) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                style.setNotificationTitle(title);
                configuration.setNotificationStyle(style);
            }
        });
    }

    public void setNotificationsEnabled(final boolean enabled) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                PrivoniaMessaging.setNotificationsEnabled(enabled);
            }
        });
    }

    // Unlike the style setters it touches only configuration, so it takes effect only through an
    // initialize whose Runnable runs after this one.
    public void setSandboxMode(final boolean enabled) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                configuration.setSandboxModeEnabled(enabled);
            }
        });
    }

    public void setSummaryForStackedNotifications(final String summaryText) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                style.setSummaryForStackedNotifications(summaryText);
                configuration.setNotificationStyle(style);
            }
        });
    }
}
