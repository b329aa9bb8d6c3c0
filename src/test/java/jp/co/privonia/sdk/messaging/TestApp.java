package jp.co.privonia.sdk.messaging;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import jp.co.privonia.sdk.server.MessagingServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The host app of the tests: like an app, it initializes the SDK in onCreate and is its callback,
 * recording each call. Each test gets a new one, and with it a fresh SDK state, as a new process.
 */
public class TestApp extends Application implements PrivoniaMessaging.Callback {
    static final String APP_ID = "app-1";

    final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    volatile PrivoniaMessaging.NotificationEvent lastEvent;

    @Override
    public void onCreate() {
        super.onCreate();
        initialize(new PrivoniaMessaging.Configuration.NotificationStyle().setNotificationTitle("Privonia"));
    }

    /** Initializes the SDK as a freshly started process of this app would, with the given style. */
    void initialize(PrivoniaMessaging.Configuration.NotificationStyle style) {
        newProcess();
        PrivoniaMessaging.Configuration configuration = new PrivoniaMessaging.Configuration().setNotificationStyle(style);
        configuration.setCallback(this);
        PrivoniaMessaging.initialize(this, APP_ID, configuration);
    }

    void newProcess() {
        newProcess(this);
    }

    /** Drops the SDK's in-memory state, as when the process ends; what it saved stays. */
    static void newProcess(Application app) {
        try {
            Field field = MessagingCore.class.getDeclaredField("instance");
            field.setAccessible(true);
            Object core = field.get(null);
            Field tracker = MessagingCore.class.getDeclaredField("lifecycleCallbacks");
            tracker.setAccessible(true);
            if (tracker.get(core) != null) {
                app.unregisterActivityLifecycleCallbacks((ActivityLifecycleCallbacks) tracker.get(core));
            }
            for (Field each : MessagingCore.class.getDeclaredFields()) {
                if (!Modifier.isStatic(each.getModifiers())) {
                    each.setAccessible(true);
                    each.set(core, each.getType() == boolean.class ? false : null);
                }
            }
            new UserStore(app).setInForeground(false);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static MessagingServer startServer(String... appIds) throws Exception {
        MessagingServer server = new MessagingServer(appIds);
        server.start(System.getProperty("test.server.keystore"), "changeit");
        System.setProperty("jp.co.privonia.sdk.messaging.url", server.url());
        return server;
    }

    static ActivityController<Activity> startActivity() {
        return Robolectric.buildActivity(Activity.class).setup();
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            System.out.println(item.tag + ": " + item.msg + (item.throwable != null ? " " + item.throwable : ""));
        }
        fail("condition not met in time");
    }

    /** Runs the main looper for a second, for what should not happen. */
    static void settle() throws Exception {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Override
    public void onRegisterPush() {
        calls.add("onRegisterPush");
    }

    @Override
    public void onRegisterUser() {
        calls.add("onRegisterUser");
    }

    @Override
    public void onLaunchFromNotification(PrivoniaMessaging.NotificationEvent event) {
        lastEvent = event;
        calls.add("onLaunchFromNotification");
    }

    @Override
    public void onReceiveNotification(PrivoniaMessaging.NotificationEvent event, boolean isActive) {
        lastEvent = event;
        calls.add("onReceiveNotification " + isActive);
    }
}
