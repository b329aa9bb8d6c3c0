/*
 * Handles taps on SDK notifications. It builds the broadcast intents and PendingIntents that
 * notifications carry, and on receipt it opens the app's launch activity. A cancel action only
 * clears stored notifications. For a remote or local push, it parses the payload and clears stored
 * and shown notifications. Then, in the background, it notifies the app's callback on the main
 * thread, records the opened message and logs a LAUNCH event. The messaging core is paused before
 * the activity starts, so the lifecycle tracker resumes it instead of logging a second launch. Any
 * failure falls back to just opening the app.
 */
package jp.co.privonia.sdk.messaging;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.Map;

import jp.co.privonia.sdk.internal.PrivoniaInternalLogger;

import org.json.JSONObject;

public class LaunchActionReceiver extends BroadcastReceiver {

    private Intent createLaunchIntent(Context context) {
        String packageName = context.getPackageName();
        return context.getPackageManager().getLaunchIntentForPackage(packageName);
    }

    private void handleLaunchAction(Context context, Intent intent) {
        // A receiver can run in a fresh process where the core was never set up, so configuration
        // is restored from the application context first.
        if (!MessagingCore.isInitialized()) {
            MessagingCore.restoreConfiguration(context.getApplicationContext());
        }

        final String action = intent.getAction();

        //通知管理をクリアし、アプリ起動はしない。
        if (action.equals("jp.co.privonia.sdk.messaging.action.launch_cancel")) {
            MessagingPrefs.NotificationStore.clearNotifications(context);
            return;
        }

        // A null intent means there is no configured activity and no launcher entry. Nothing can
        // be opened, so the tap is dropped without touching notifications.
        Intent launchIntent = resolveLaunchIntent(context);
        if (launchIntent == null) {
            return;
        }

        final String messageOriginal = intent.getStringExtra("message_original");
        // Only remote push intents carry notification_id. Local ones get -1, which skips the
        // cancel below.
        final int notificationId = intent.getIntExtra("notification_id", -1);
        final NotificationPayload payload;
        try {
            payload = new NotificationPayload(messageOriginal);
        } catch (IllegalArgumentException e) {
            ErrorLogger.log(e);
            startLaunchActivity(context, launchIntent);
            return;
        }

        MessagingPrefs.NotificationStore.clearNotifications(context);

        if (notificationId >= 0) {
            NotificationManager notificationMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationMgr.cancel(notificationId);
        }

        final boolean isLocal = isLocalPushAction(action);
        // Everything in this task runs off the receiver thread. Only the callback is posted to the
        // main thread, so it may run before or after the event is logged.
        MessagingCore.TaskRunner.runAsync(new PendingAction() {
            @Override
            public void execute() {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        PrivoniaMessaging.Callback callback = MessagingCore.getCallback();
                        if (callback != null) {
                            // Local notifications report no extra JSON, and the last argument
                            // flags them as not remote.
                            JSONObject extraJson = isLocal ? null : payload.getExtraJson();
                            callback.onLaunchFromNotification(new PrivoniaMessaging.NotificationEvent(
                                    payload.messageId, payload.body, extraJson, !isLocal));
                        }
                    }
                });

                String messageId;
                // Local messages are identified by their numeric notification id and remote ones
                // by schedule id. An empty id is not recorded.
                if (isLocal) {
                    messageId = String.valueOf(payload.notificationId);
                } else {
                    messageId = payload.scheduleId;
                }

                recordOpenedMessage(messageId);

                Map<String, Object> logAttribs = RegistrationUtil.buildLaunchParams();
                // Only remote launches carry the schedule id, as sched, in the event.
                if (!isLocal)
                    logAttribs.put("sched", messageId);
                MessagingCore.dispatchLogEvent(new EventSender(EventSender.EventType.LAUNCH, logAttribs));
            }
        });

        // Called synchronously, before the activity starts. The lifecycle tracker then sees a
        // paused core and resumes it rather than sending its own launch event.
        MessagingCore.pause();

        startLaunchActivity(context, launchIntent);
    }

    private boolean isLocalPushAction(String action) {
        return action.equals("jp.co.privonia.sdk.messaging.action.launch_from_local_push");
    }

    /**
     * Prefers the activity class named in configuration. An empty name or a class that is not
     * found falls back to the package's launcher intent, which may be null.
     */
    private Intent resolveLaunchIntent(Context context) {
        String activity = PrivoniaMessaging.Configuration.getNotificationLaunchActivity(context);
        if (!TextUtils.isEmpty(activity)) {
            try {
                return new Intent(context, Class.forName(activity));
            } catch (ClassNotFoundException e) {
                //見つからない場合は既定の起動Intentを使う。
            }
        }

        return createLaunchIntent(context);
    }

    //新しいタスクとしてアクティビティを起動する。
    private void startLaunchActivity(final Context context, final Intent intent) {
        // setFlags replaces any flags already on the intent. NEW_TASK is required to start an
        // activity from a non-activity context such as a receiver.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        MainThread.post(new PendingAction() {
            @Override
            public void execute() {
                context.startActivity(intent);
            }
        });
    }

    private void recordOpenedMessage(String messageId) {
        if (!TextUtils.isEmpty(messageId)) {
            MessagingCore.getViewerInfo().saveOpenedMessageId(messageId);
        }
    }

    /**
     * Last resort after a failure. It opens the app without any notification handling and swallows
     * its own errors, so the receiver never throws.
     */
    private void fallbackLaunch(Context context) {
        try {
            Intent launchIntent = resolveLaunchIntent(context);
            if (launchIntent == null) {
                return;
            }

            startLaunchActivity(context, launchIntent);
        } catch (Throwable cause) {
            PrivoniaInternalLogger.logException(cause);
        }
    }

    public static Intent newCancelIntent(Context context) {
        Intent intent = new Intent(context, LaunchActionReceiver.class);
        intent.setAction("jp.co.privonia.sdk.messaging.action.launch_cancel");
        return intent;
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT means every cancel PendingIntent is the same one.
     */
    public static PendingIntent newCancelPendingIntent(Context context) {
        return PendingIntent.getBroadcast(context, 0,
                newCancelIntent(context),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Lists the three actions handleLaunchAction distinguishes; any action other than cancel and
     * local push is handled as a remote push.
     */
    public static IntentFilter newFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("jp.co.privonia.sdk.messaging.action.launch_from_push");
        intentFilter.addAction("jp.co.privonia.sdk.messaging.action.launch_from_local_push");
        intentFilter.addAction("jp.co.privonia.sdk.messaging.action.launch_cancel");
        return intentFilter;
    }

    public static Intent newLaunchFromLocalPushIntent(Context context, NotificationPayload message) {
        Intent intent = new Intent(context, LaunchActionReceiver.class);
        intent.setAction("jp.co.privonia.sdk.messaging.action.launch_from_local_push");
        intent.putExtra("message_original", message.original);
        return intent;
    }

    public static PendingIntent newLaunchFromLocalPushPendingIntent(Context context, NotificationPayload message) {
        // Keyed by notification id. Local notifications with different ids keep separate
        // PendingIntents, while a repeated id replaces the earlier extras.
        return PendingIntent.getBroadcast(context, message.notificationId,
                newLaunchFromLocalPushIntent(context, message),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static Intent newLaunchFromPushIntent(Context context, NotificationPayload message) {
        Intent intent = new Intent(context, LaunchActionReceiver.class);
        intent.setAction("jp.co.privonia.sdk.messaging.action.launch_from_push");
        intent.putExtra("message_original", message.original);
        intent.putExtra("notification_id", message.notificationId);
        return intent;
    }

    public static PendingIntent newLaunchFromPushPendingIntent(Context context, NotificationPayload message) {
        // Keyed by the parsed schedule id. Missing or non-numeric ids all become 0, so such pushes
        // share one PendingIntent and the latest extras win. Example: schedule ids "abc" and ""
        // both map to request code 0.
        return PendingIntent.getBroadcast(context, message.getScheduleIdValue(),
                newLaunchFromPushIntent(context, message),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any throwable from handling is logged, and the app is still opened through
        // fallbackLaunch.
        try {
            handleLaunchAction(context, intent);
        } catch (Throwable cause) {
            PrivoniaInternalLogger.logException(cause);
            fallbackLaunch(context);
        }
    }
}
