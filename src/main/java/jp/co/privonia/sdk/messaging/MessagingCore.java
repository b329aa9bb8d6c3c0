/*
 * Holds the messaging SDK's process-wide state in one static instance and exposes it through
 * static methods. initialize or restoreConfiguration fills the instance through
 * applyConfiguration, which creates the preferences wrapper, viewer store, device info and
 * LogSender; most other methods read those fields and assume that has happened. Background work
 * goes through TaskRunner, which waits for a non-null configuration before running an action.
 * saveConfiguration mirrors the configuration into MessagingPrefs so a later process can rebuild
 * it with restoreConfiguration. Local notifications are scheduled with AlarmManager, and their
 * JSON is kept per label so they can be cancelled.
 */
package jp.co.privonia.sdk.messaging;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

import jp.co.privonia.sdk.internal.PrivoniaInternalLogger;
import jp.co.privonia.sdk.internal.PrivoniaInternalValues;

import org.json.JSONException;
import org.json.JSONObject;

class MessagingCore
{
    private DeviceInfo deviceInfo;
    private UserStore viewerInfo;
    private PrivoniaMessaging.Configuration configuration;
    private PrivoniaMessaging.Callback callback;
    private LogSender logSender;
    /**
     * Set by pause and cleared by resume; only read through isPaused.
     */
    private boolean paused;
    private PopupNotifier popupNotifier;
    /**
     * Stays null below API 14 or before initialize, which makes canShowPopup return true.
     */
    private AppLifecycleTracker lifecycleCallbacks;
    private MessagingPrefs prefs;
    private String sdkInfo;

    private MessagingCore() {}
    private static final MessagingCore instance = new MessagingCore();

    /**
     * Acts only on API 23 and above, and only when overlay permission is missing. It can post a
     * toast on the main thread, then opens the system overlay settings for this package with
     * request code 1, so the activity receives the outcome in onActivityResult with that code. Any
     * exception goes to ErrorLogger instead of reaching the caller.
     */
    static void requestOverlayPermission(final Activity activity, boolean showToast) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(activity)) {
                    final Context applicationContext = activity.getApplicationContext();
                    if (showToast) {
                        final String message = ResourceLookup.getString(applicationContext,
                                "jp_co_privonia_messaging_sdk_req_overlays");
                        MainThread.post(new PendingAction() {
                            @Override
                            public void execute() {
                                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                    Intent intent = new Intent(
                            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + applicationContext.getPackageName()));
                    activity.startActivityForResult(intent, 1);
                }
            }
        }
        catch (Throwable e) {
            ErrorLogger.log(e);
        }
    }

    static void initialize(Application application, PrivoniaMessaging.Configuration config)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            throw new UnsupportedOperationException(
                    "Nimbus SDK does not support under Android 2.3.3");
        }

        // applyConfiguration must run first: it creates prefs, which resetFirebaseInstance reads,
        // and sets the configuration that saveConfiguration writes.
        applyConfiguration(application.getApplicationContext(), config);
        resetFirebaseInstance();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            instance.lifecycleCallbacks = new AppLifecycleTracker();
            application.registerActivityLifecycleCallbacks(instance.lifecycleCallbacks);
        }

        saveConfiguration();
    }

    /**
     * Unlike initialize, this registers no lifecycle tracker and does not reset the Firebase
     * instance. The configuration it rebuilds has no callback set here.
     */
    static void restoreConfiguration(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            throw new UnsupportedOperationException(
                    "Nimbus SDK does not support under Android 2.3.3");
        }

        instance.prefs = new MessagingPrefs(context);
        // When already initialized, this only refreshes the stored copy, and only when the saved
        // version is newer than MA_1.0.4.
        if (isInitialized()) {
            if (!isSavedVersionAtMost("MA_1.0.4")) {
                saveConfiguration();
            }
            return;
        }

        // Settings saved by MA_1.0.4 or earlier are not used to rebuild the configuration, so
        // configuration stays null until initialize is called.
        if (isSavedVersionAtMost("MA_1.0.4")) {
            return;
        }

        PrivoniaMessaging.Configuration.NotificationStyle notificationSettings = new PrivoniaMessaging.Configuration.NotificationStyle();
        notificationSettings.setSummaryForStackedNotifications(
                instance.prefs.getSummaryForStackedNotifications());
        notificationSettings.setNotificationPopupEnabled(
                instance.prefs.isNotificationPopupEnabled());
        notificationSettings.setNotificationOption(
                instance.prefs.getNotificationOption());
        notificationSettings.setNotificationTitle(
                instance.prefs.getNotificationTitle());
        notificationSettings.setNotificationIcon(
                instance.prefs.getNotificationIcon());

        PrivoniaMessaging.Configuration configuration = new PrivoniaMessaging.Configuration();
        configuration.setNotificationStyle(notificationSettings);
        configuration.setNotificationEnabled(
                instance.prefs.isNotificationEnabledPref());
        configuration.setAppId(
                instance.prefs.getAppId());
        configuration.setSandboxModeEnabled(
                instance.prefs.isSandboxModeEnabled());

        applyConfiguration(context, configuration);
    }

    /**
     * Does nothing when notifications are disabled in preferences. Any alarm already scheduled
     * under the same label is cancelled first, so a label keeps at most one pending alarm.
     */
    static void scheduleLocalNotification(Context context, String message, Date date, String label) {
        if (!isNotificationEnabled()) {
            return;
        }

        final AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        JSONObject values = new JSONObject();

        cancelLocalNotification(context, label);

        // Each schedule gets a fresh request code, so PendingIntents for different labels do not
        // replace each other under FLAG_CANCEL_CURRENT.
        int intentId = nextIntentId();
        try {
            values.put("label", label);
            // scheduled_at is stored in whole seconds, while the alarm below uses milliseconds; a
            // date of 90,500 ms stores 90.
            values.put("scheduled_at", date.getTime()/1000);
            values.put("schedule_id", UUID.randomUUID().toString());
            values.put("message", message);
            values.put("action", "schedule");
            values.put("intent_id", intentId);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        MessageEnvelope envelope = new MessageEnvelope(values);

        Bundle extras = new Bundle();
        extras.putSerializable("envelop", envelope);

        final Intent intent = new Intent(context, LocalNotificationReceiver.class);
        intent.setAction("jp.co.privonia.sdk.push.action.local_send");
        intent.putExtra("message", message);
        intent.putExtra("envelop", extras);
        PendingIntent pi = PendingIntent.getBroadcast(context, intentId, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        // setExact is used from API 19, where set may deliver the alarm later than requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            am.setExact(AlarmManager.RTC_WAKEUP, date.getTime(), pi);
        } else {
            am.set(AlarmManager.RTC_WAKEUP, date.getTime(), pi);
        }

        // cancelLocalNotification reads this JSON, keyed by label, to find intent_id.
        instance.prefs.saveLocalNotificationEnvelop(values.toString(), label);
    }

    /**
     * The notification style is written to preferences here because showNotification reads it from
     * there, not from this configuration. prefs is created only when still null, so an instance
     * made by restoreConfiguration is kept.
     */
    private static void applyConfiguration(Context context, PrivoniaMessaging.Configuration config)
    {
        PrivoniaMessaging.Configuration.NotificationStyle notificationSettings = config.getNotificationStyle();
        notificationSettings.saveToPreferences(context.getApplicationContext());

        instance.configuration = config;
        instance.callback = config.getCallback();
        if (instance.prefs == null) {
            instance.prefs = new MessagingPrefs(context);
        }

        instance.viewerInfo = new UserStore(context);
        instance.deviceInfo = new DeviceInfo(context);
        instance.logSender = new LogSender(context);

        // The stored preference, which defaults to true, overrides the flag carried in config.
        // setNotificationEnabled is the call that changes both.
        final boolean enabled = instance.prefs.isNotificationEnabledPref();
        instance.configuration.setNotificationEnabled(enabled);
        instance.sdkInfo = PrivoniaInternalValues.getSdkVersion();
    }

    /**
     * The system notification is shown unless the option is NONE. The popup is shown separately
     * when it is enabled and canShowPopup allows it, so both can appear for one payload.
     */
    static void showNotification(Context context, NotificationPayload payload, boolean isLocalPush) {
        PrivoniaMessaging.Configuration.NotificationStyle notificationSettings = PrivoniaMessaging.Configuration.NotificationStyle.loadFromPreferences(
                context.getApplicationContext());

        if (notificationSettings.getNotificationOption() != PrivoniaMessaging.Configuration.NotificationOption.NONE) {
            Notifications.NotifierFactory factory = new Notifications.NotifierFactory(
                    context.getApplicationContext(),
                    notificationSettings);
            Notifications.BaseNotifier notifier = factory.createNotifier();
            notifier.show(payload, isLocalPush);
        }

        if (notificationSettings.isNotificationPopupEnabled() && MessagingCore.canShowPopup()) {
            // Created once and reused, so dismissNotifications can close the popup it showed.
            if (instance.popupNotifier == null) {
                instance.popupNotifier = new PopupNotifier(context.getApplicationContext());
            }
            instance.popupNotifier.show(payload, isLocalPush);
        }
    }

    static void trackPageView(final String screen)
    {
        // The double-brace initializer builds an anonymous HashMap subclass that holds only the
        // screen name.
        HashMap<String, Object> params = new HashMap<String, Object>() {
            {
                put("screen", screen);
            }
        };

        dispatchLogEvent(new EventSender(EventSender.EventType.PAGEVIEW, params));
    }

    static void sendCustomAttribute(CustomAttribute customAttribute)
    {
        dispatchLogEvent(new EventSender(customAttribute));
    }

    static void dispatchAction(final RegistrationChecker checker)
    {
        TaskRunner.runAsync(new PendingAction() {
            @Override
            public void execute() {
                checker.refresh();
            }
        });
    }

    /**
     * The event is sent on a new thread that first waits up to 1000 polls of 10 ms for
     * configuration. If configuration never arrives, the event is dropped with a debug log.
     */
    static void dispatchLogEvent(final EventSender eventSender)
    {
        TaskRunner.runAsync(new PendingAction() {
            @Override
            public void execute() {
                eventSender.send();
            }
        });
    }

    static void setNotificationEnabled(boolean enabled) {
        instance.prefs.setNotificationEnabled(enabled);
        instance.configuration.setNotificationEnabled(enabled);
    }

    static boolean isInitialized() {
        return instance.configuration != null;
    }

    static boolean canDrawOverlays(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        if (Settings.canDrawOverlays(activity)) {
            return true;
        }

        return false;
    }

    /**
     * Returns true only when the label's stored envelope has a non-zero intent_id and a matching
     * PendingIntent still exists. The Intent is rebuilt with the same component and action as in
     * scheduleLocalNotification; extras play no part in PendingIntent matching. With
     * FLAG_NO_CREATE, getBroadcast returns null instead of creating a PendingIntent when none
     * matches.
     */
    static boolean cancelLocalNotification(Context context, String label) {
        String envelop = instance.prefs.getLocalNotificationEnvelop(label);
        if (TextUtils.isEmpty(envelop)) {
            return false;
        }

        int intentId = 0;
        try {
            JSONObject values = new JSONObject(envelop);
            if (values.has("intent_id") && !values.isNull("intent_id")) {
                intentId = values.getInt("intent_id");
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        // Zero is the value left when the envelope has no intent_id, so there is nothing to
        // cancel.
        if (intentId == 0) {
            return false;
        }

        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        final Intent intent = new Intent(context, LocalNotificationReceiver.class);
        intent.setAction("jp.co.privonia.sdk.push.action.local_send");
        PendingIntent pi = PendingIntent.getBroadcast(context, intentId, intent, PendingIntent.FLAG_NO_CREATE);

        if (pi == null) {
            return false;
        }

        // Both the PendingIntent and the alarm are cancelled, then the label's envelope is
        // removed.
        pi.cancel();
        am.cancel(pi);

        instance.prefs.removeLocalNotificationEnvelop(label);
        return true;
    }

    public static String getViewerId()
    {
        // Returns an empty string when no viewer id is stored.
        return instance.viewerInfo.hasViewerId() ? instance.viewerInfo.getViewerId() : "";
    }

    static void dismissNotifications(Context context) {
        if (instance.popupNotifier != null) {
            instance.popupNotifier.dismiss();
        }
    }

    // True when the saved configuration version is not newer than the given one.
    private static boolean isSavedVersionAtMost(String version) {
        String saveConfigurationVersion = instance.prefs.getSaveConfigurationVersion();
        if (saveConfigurationVersion == null) {
            return false;
        }

        // Major, minor and patch are compared as integers after stripping "MA_". Against MA_1.0.4,
        // a saved MA_1.0.3 gives true at the third part, MA_1.1.0 gives false at the second, and
        // an equal version gives true. A saved value without exactly three parts, including the
        // empty default, logs an error and returns false.
        String[] minVersionParts = version.replace("MA_", "").split("\\.");
        String[] currentVersionParts = saveConfigurationVersion.replace("MA_", "").split("\\.");
        if (minVersionParts.length != 3 || currentVersionParts.length != 3) {
            PrivoniaInternalLogger.logError("version string is invalid.");
            return false;
        }

        for (int i = 0; i < 3; ++i) {
            int minVersion = Integer.parseInt(minVersionParts[i]);
            int currentVersion = Integer.parseInt(currentVersionParts[i]);

            if (currentVersion < minVersion) {
                return true;
            }
            else if (currentVersion != minVersion) {
                return false;
            }
        }

        return true;
    }

    public static MessagingPrefs getPreferences()
    {
        return instance.prefs;
    }

    public static UserStore getViewerInfo()
    {
        return instance.viewerInfo;
    }

    public static PrivoniaMessaging.Configuration getConfiguration()
    {
        return instance.configuration;
    }

    static LogSender getLogSender()
    {
        return instance.logSender;
    }

    static DeviceInfo getDeviceInfo()
    {
        return instance.deviceInfo;
    }

    public static PrivoniaMessaging.Callback getCallback() { return instance.callback; }

    static boolean isNotificationEnabled() {
        return instance.prefs.isNotificationEnabledPref();
    }

    static void pause()
    {
        instance.paused = true;
    }

    static void resume()
    {
        instance.paused = false;
    }

    static boolean isPaused()
    {
        return instance.paused;
    }

    /**
     * Without a lifecycle tracker, popups are always allowed; otherwise they are allowed only
     * while the app is in the background.
     */
    public static boolean canShowPopup() {
        if (instance.lifecycleCallbacks == null) {
            return true;
        }
        return instance.lifecycleCallbacks.isInBackground();
    }

    static class TaskRunner {
        static void runAsync(final PendingAction action)
        {
            new Thread(new Runnable() {
                @Override
                public void run()
                {
                    if (!waitForInitialization(1000))
                    {
                        PrivoniaInternalLogger.logDebug("do not process because SDK not yet initialized.");
                        return;
                    }

                    action.run();
                }
            }).start();
        }

        /**
         * Behaves like runAsync, but the caller supplies the number of 10 ms polls.
         */
        static void runAsyncWithTimeout(final PendingAction action, final int timeout) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (!waitForInitialization(timeout)) {
                        PrivoniaInternalLogger.logDebug("do not process because SDK not yet initialized.");
                        return;
                    }

                    action.run();
                }
            }).start();
        }

        // Polls every 10 ms, at most the given number of times.
        private static boolean waitForInitialization(int timeout) {
            try {
                while (MessagingCore.getConfiguration() == null && timeout > 0) {
                    Thread.sleep(10);
                    timeout--;
                }
            }
            catch (Exception e)
            {
                PrivoniaInternalLogger.logException(e.getCause());
                return false;
            }

            // A timeout of zero or less returns false even when configuration is already set. If
            // the sleep is interrupted, the exception's cause is logged and false is returned.
            return timeout > 0;
        }
    }

    /**
     * Increments the stored counter and saves it. A missing counter reads as 0 and yields 1, and
     * Integer.MAX_VALUE wraps to 1 instead of overflowing.
     */
    static private int nextIntentId() {
        int nextId = instance.prefs.getIntentIdCounter();

        if (Integer.MAX_VALUE == nextId) {
            nextId = 1;
        }
        else {
            ++nextId;
        }

        instance.prefs.setIntentIdCounter(nextId);
        return nextId;
    }

    /**
     * Acts only while the first-boot flag is set. The Firebase calls block on network I/O, so they
     * run on a new thread. Deleting the instance id and then requesting an id and token makes
     * Firebase issue new ones. An IOException leaves the flag set, so the next initialize tries
     * again.
     */
    static private void resetFirebaseInstance() {
        if (!instance.prefs.isFirstBoot()) {
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run()
            {
                try {
                    FirebaseInstanceId iid = FirebaseInstanceId.getInstance();
                    iid.deleteInstanceId();
                    iid.getId();
                    iid.getToken();

                    instance.prefs.clearFirstBoot();
                }
                catch (IOException e) {
                    ErrorLogger.log(e);
                }
            }
        }).start();
    }

    /**
     * Writes the same keys that restoreConfiguration reads, and stamps them with the current SDK
     * version so isSavedVersionAtMost can check it.
     */
    static private void saveConfiguration() {
        PrivoniaMessaging.Configuration.NotificationStyle notificationSettings = instance.configuration.getNotificationStyle();

        instance.prefs.setSummaryForStackedNotifications(
                notificationSettings.getSummaryForStackedNotifications());
        instance.prefs.setNotificationPopupEnabled(
                notificationSettings.isNotificationPopupEnabled());
        instance.prefs.setNotificationOption(
                notificationSettings.getNotificationOption());
        instance.prefs.setNotificationTitle(
                notificationSettings.getNotificationTitle());
        instance.prefs.setNotificationIcon(
                notificationSettings.getNotificationIcon());

        instance.prefs.setNotificationEnabled(
                instance.configuration.isNotificationEnabled());

        instance.prefs.setAppId(instance.configuration.getAppId());
        instance.prefs.setSandboxModeEnabled(instance.configuration.isSandboxModeEnabled());
        instance.prefs.setSaveConfigurationVersion(PrivoniaInternalValues.getSdkVersion());
    }
}
