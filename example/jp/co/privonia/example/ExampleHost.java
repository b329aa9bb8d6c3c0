/*
 * Drives ExampleApplication end to end under Robolectric. It starts a MessagingServer, starts an
 * activity, waits for a registration id, and sends a page view and custom attributes. Then, with
 * the activity stopped, it schedules a local notification, fires the alarm by hand and taps the
 * notification that appears. Last, it prints what the server recorded for each kind. startServer
 * and waitFor are static so that ExampleUnityHost can reuse them; waitFor pumps the main looper
 * because much of the SDK's work is posted there.
 */
package jp.co.privonia.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import java.util.Date;
import java.util.concurrent.Callable;

import jp.co.privonia.sdk.messaging.CustomAttribute;
import jp.co.privonia.sdk.messaging.PrivoniaMessaging;
import jp.co.privonia.sdk.server.MessagingServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The host's part for ExampleApplication, done by Robolectric: it starts the stand-in server and
 * the app's activity, delivers the alarm and the tap, and prints what happened.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class ExampleHost {

    /**
     * Points the SDK at the new server through the system property
     * jp.co.privonia.sdk.messaging.url; the keystore path comes from the test.server.keystore
     * property.
     */
    static MessagingServer startServer(String appId) throws Exception {
        MessagingServer server = new MessagingServer(appId);
        server.start(System.getProperty("test.server.keystore"), "changeit");
        System.setProperty("jp.co.privonia.sdk.messaging.url", server.url());
        System.out.println("server: listening on " + server.url());
        return server;
    }

    /**
     * Polls up to 500 times with a 20 ms sleep, which is roughly 10 seconds, and idles the main
     * looper each round so posted work can run. It does not fail on timeout; it just returns. The
     * final idle runs anything posted by the last check.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        MessagingServer server = startServer("example-app");

        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        // The registration id stays empty until registration has finished, so this waits for the
        // SDK's network round trip.
        waitFor(() -> !PrivoniaMessaging.getRegistrationId().isEmpty());
        System.out.println("registration id: " + PrivoniaMessaging.getRegistrationId());

        PrivoniaMessaging.sendPageView("home");
        CustomAttribute attribute = new CustomAttribute();
        attribute.setString("plan", "gold");
        attribute.setInteger("level", 3);
        PrivoniaMessaging.sendCustom(attribute);

        // Pausing and stopping the activity puts the app in the background, so the fired alarm
        // becomes a system notification; LocalNotificationTest shows that a foreground app gets a
        // callback instead.
        activity.pause().stop();
        PrivoniaMessaging.Configuration.setNotificationLaunchActivity(app, Activity.class);
        // The date is one minute ahead, but nothing waits for it: the alarm is fired directly
        // below.
        PrivoniaMessaging.scheduleLocalNotification(app, "Your order has shipped", new Date(System.currentTimeMillis() + 60000), "order");
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        System.out.println("alarm set for " + new Date(alarm.triggerAtTime));
        // Sending the alarm's PendingIntent is how Robolectric delivers an alarm without waiting
        // for its time.
        alarm.operation.send();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        System.out.println("notification shown: " + shadowOf(shown).getContentTitle() + " / " + shadowOf(shown).getContentText());

        shown.contentIntent.send();
        // Two launch records are expected: one from the activity started at the beginning and one
        // from the tap.
        waitFor(() -> server.records("launch").size() == 2);
        System.out.println("activity started: " + shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // Records are printed grouped by kind, in this fixed order.
        for (String kind : new String[] {"register", "launch", "pageview", "attributes"}) {
            for (MessagingServer.Record record : server.records(kind)) {
                System.out.println("server received: " + record);
            }
        }
        server.stop();
    }
}
