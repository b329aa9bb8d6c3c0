/*
 * Initializes the messaging SDK once when the app process starts, under the app id "example-app",
 * with a fixed notification title and this object as its callback. Each SDK callback then prints
 * one line: push registration, user registration with the registration id current at that moment,
 * a launch from a tapped notification, and a notification received while running.
 */
package jp.co.privonia.example;

import android.app.Application;

import jp.co.privonia.sdk.messaging.PrivoniaMessaging;

/**
 * An app that uses the SDK: it initializes it when it starts and prints what the SDK tells it.
 */
public class ExampleApplication extends Application implements PrivoniaMessaging.Callback {

    @Override
    public void onCreate() {
        super.onCreate();
        PrivoniaMessaging.Configuration configuration = new PrivoniaMessaging.Configuration()
                .setNotificationStyle(new PrivoniaMessaging.Configuration.NotificationStyle()
                        .setNotificationTitle("Example News"));
        configuration.setCallback(this);
        PrivoniaMessaging.initialize(this, "example-app", configuration);
    }

    @Override
    public void onRegisterPush() {
        System.out.println("callback: onRegisterPush");
    }

    @Override
    public void onRegisterUser() {
        System.out.println("callback: onRegisterUser, registration id " + PrivoniaMessaging.getRegistrationId());
    }

    @Override
    public void onLaunchFromNotification(PrivoniaMessaging.NotificationEvent event) {
        System.out.println("callback: onLaunchFromNotification " + event);
    }

    @Override
    public void onReceiveNotification(PrivoniaMessaging.NotificationEvent event, boolean isActive) {
        // isActive is printed exactly as the SDK passes it; the push service passes true for a
        // foreground remote message.
        System.out.println("callback: onReceiveNotification " + event + ", isActive " + isActive);
    }
}
