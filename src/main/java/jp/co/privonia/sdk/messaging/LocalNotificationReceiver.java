/*
 * Delivers a scheduled local notification when its local_send broadcast arrives. It reads the
 * serialized envelope, parses its payload and drops the stored envelope for that label. It then
 * shows a system notification, or, when a popup can't be shown, hands the event to the app's
 * callback on the main thread. onReceive logs and swallows any failure.
 */
package jp.co.privonia.sdk.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.co.privonia.sdk.internal.PrivoniaInternalLogger;

import org.json.JSONObject;

public class LocalNotificationReceiver extends BroadcastReceiver {

    void handleLocalSend(final Context context, Intent intent) {
        if (!intent.getAction().equals("jp.co.privonia.sdk.push.action.local_send")) {
            return;
        }

        // The envelope sits inside a Bundle extra under the same key. A missing Bundle throws and
        // is caught by onReceive; a missing envelope just returns.
        MessageEnvelope envelope = (MessageEnvelope) intent.getBundleExtra("envelop").getSerializable("envelop");
        if (envelope == null) {
            return;
        }

        String messageOriginal = envelope.getOriginal();
        // Invalid JSON or a missing message field throws here, before any stored state is changed.
        final NotificationPayload message = new NotificationPayload(messageOriginal);
        final JSONObject extraJson = message.getExtraJson();
        String label = message.label;

        // Restored before preferences, popup state and the callback are read.
        if (!MessagingCore.isInitialized()) {
            MessagingCore.restoreConfiguration(context.getApplicationContext());
        }

        MessagingPrefs prefs = MessagingCore.getPreferences();
        prefs.removeLocalNotificationEnvelop(label);

        // Read once on this thread, so the callback branch and the notification branch use the
        // same answer.
        final boolean showPopup = MessagingCore.canShowPopup();
        final PrivoniaMessaging.NotificationEvent notificationEvent = new PrivoniaMessaging.NotificationEvent(
                message.messageId, message.body, extraJson, false);
        MainThread.post(new Runnable() {
            @Override
            public void run() {
                PrivoniaMessaging.Callback callback = MessagingCore.getCallback();
                // The callback only fires when the app is in the foreground (no notification is
                // shown), so the app is never told twice for one notification.
                if (callback != null && !showPopup) {
                    callback.onReceiveNotification(notificationEvent, !showPopup);
                }
            }
        });

        if (showPopup) {
            MessagingCore.showNotification(context.getApplicationContext(), message, true);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            handleLocalSend(context, intent);
        } catch (Throwable cause) {
            PrivoniaInternalLogger.logException(cause);
        }
    }


}
