/*
 * Handles each incoming push message. It builds a NotificationPayload from the message data and
 * restores the SDK configuration if this process has not initialized it. It then either shows a
 * system notification, when MessagingCore.canShowPopup allows, or posts a NotificationEvent marked
 * as remote to the app callback on the main thread. Any Throwable is caught and logged, so a bad
 * message never escapes the service.
 */
package jp.co.privonia.sdk.messaging;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import jp.co.privonia.sdk.internal.PrivoniaInternalLogger;

/**
 * Receives remote push messages: in the background they become system notifications, in the
 * foreground they go to the app callback.
 */
public class PushMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        try {
            final Context context = getApplicationContext();
            final NotificationPayload message = new NotificationPayload(remoteMessage.getData());

            // A push can start a fresh process in which initialize has not run, so the saved
            // configuration must be restored before canShowPopup and the callback are consulted.
            if (!MessagingCore.isInitialized()) {
                MessagingCore.restoreConfiguration(context);
            }

            if (MessagingCore.canShowPopup()) {
                MessagingCore.showNotification(context, message, false);
                return;
            }

            final PrivoniaMessaging.NotificationEvent notificationEvent = new PrivoniaMessaging.NotificationEvent(
                    message.messageId, message.body, message.getExtraJson(), true);
            MainThread.post(new Runnable() {
                @Override
                public void run() {
                    // The callback is read when the Runnable runs, not when it is posted, and a
                    // null callback simply drops the event.
                    PrivoniaMessaging.Callback callback = MessagingCore.getCallback();
                    if (callback != null) {
                        callback.onReceiveNotification(notificationEvent, true);
                    }
                }
            });
        } catch (Throwable cause) {
            PrivoniaInternalLogger.logException(cause);
        }
    }
}
