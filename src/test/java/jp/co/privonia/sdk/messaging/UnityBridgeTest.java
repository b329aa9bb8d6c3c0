/*
 * Checks the Unity bridge classes against the SDK, with UnityApplication as the Android
 * application. Before each test the SDK's in-memory state is cleared, an activity is made current
 * on UnityPlayer, and a UnityPlugin is built through its non-public constructor. Messages the
 * bridge sends to Unity through UnityPlayer.UnitySendMessage are written to the log under the tag
 * "Unity", and tracker calls under "PrivoniaTracker". Both are read back from ShadowLog in the
 * order they were logged. Main-looper work the plugin posts is run with idle before anything is
 * checked.
 */
package jp.co.privonia.sdk.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import jp.co.privonia.sdk.majin.unityplugin.UnityApplication;
import jp.co.privonia.sdk.majin.unityplugin.UnityPlugin;
import jp.co.privonia.sdk.majin.unityplugin.UnityTrackerPlugin;
import jp.co.privonia.sdk.server.MessagingServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
@Config(application = UnityApplication.class)
public class UnityBridgeTest {
    private final UnityApplication app = (UnityApplication) RuntimeEnvironment.getApplication();
    private UnityPlugin plugin;

    /** Unity's part: its activity is current, and it creates the plugin through JNI. */
    @Before
    public void startUnity() throws Exception {
        // UnityApplication.onCreate has already run by now, so its state is cleared to make the
        // plugin's initialize the first one.
        TestApp.newProcess(app);
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        plugin = create(UnityPlugin.class);
    }

    /**
     * Uses reflection because the constructors are not public; setAccessible lets newInstance call
     * them.
     */
    private static <T> T create(Class<T> type) throws Exception {
        Constructor<T> constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    /**
     * Runs the tasks now queued on the main looper once, without waiting, unlike TestApp.await.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns just the message texts for the tag, in log order.
     */
    private static List<String> logged(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /**
     * Option 3 is expected to come back as STACK; the settings come before initialize so they are
     * part of the configuration it builds.
     */
    private void initializePlugin(String appId) {
        plugin.setNotificationTitle("Game");
        plugin.setNotificationOption(3);
        plugin.setSummaryForStackedNotifications("%d new");
        plugin.setSandboxMode(true);
        plugin.initialize(appId);
        idle();
    }

    @Test
    public void theFirstInitializeStartsTheSdkAndEveryOneSaves() {
        initializePlugin("game-1");

        PrivoniaMessaging.Configuration configuration = MessagingCore.getConfiguration();
        assertEquals("game-1", configuration.getAppId());
        assertTrue(configuration.isSandboxModeEnabled());
        assertSame(app, configuration.getCallback());
        assertEquals("Game", PrivoniaMessaging.Configuration.NotificationStyle.loadFromPreferences(app).getNotificationTitle());

        // A second initialize keeps the first configuration object but still saves the new app id
        // in the plugin's preferences.
        plugin.initialize("game-2");
        idle();
        assertSame(configuration, MessagingCore.getConfiguration());
        assertEquals("game-2", app.getSharedPreferences("jp.co.privonia.sdk.majin.unityplugin", Context.MODE_PRIVATE)
                .getString("appId", ""));
    }

    @Test
    public void aLaterStartInitializesFromWhatThePluginSaved() {
        initializePlugin("game-1");
        // Clearing memory and calling onCreate again stands for a later launch; the configuration
        // must then be rebuilt only from what the plugin saved.
        TestApp.newProcess(app);

        app.onCreate();

        PrivoniaMessaging.Configuration configuration = MessagingCore.getConfiguration();
        assertEquals("game-1", configuration.getAppId());
        assertTrue(configuration.isSandboxModeEnabled());
        assertSame(app, configuration.getCallback());
        PrivoniaMessaging.Configuration.NotificationStyle style = configuration.getNotificationStyle();
        assertEquals("Game", style.getNotificationTitle());
        assertEquals(PrivoniaMessaging.Configuration.NotificationOption.STACK, style.getNotificationOption());
        assertEquals("%d new", style.getSummaryForStackedNotifications());
    }

    @Test
    public void theCallbacksReachUnity() throws Exception {
        // The server knows game-1, and the activity start triggers registration. Unity must get
        // OnRegisterUser with the registration id, then OnRegisterPush. The server is stopped in
        // finally because the local notification part needs no server.
        MessagingServer server = TestApp.startServer("game-1");
        try {
            initializePlugin("game-1");
            Robolectric.buildActivity(Activity.class).setup();
            TestApp.await(() -> logged("Unity").size() == 2);
            assertEquals("MAJIN.OnRegisterUser(" + plugin.getRegistrationId() + ")", logged("Unity").get(0));
            assertEquals("MAJIN.OnRegisterPush()", logged("Unity").get(1));
        } finally {
            server.stop();
        }

        // The time is given in seconds: now / 1000 + 60. Sending the alarm's PendingIntent fires
        // the notification at once, and it reaches Unity as OnReceiveNotification with the message
        // in its JSON.
        plugin.scheduleLocalNotification("level up", System.currentTimeMillis() / 1000 + 60, "lv");
        idle();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        TestApp.await(() -> logged("Unity").size() == 3);
        assertTrue(logged("Unity").get(2).startsWith("MAJIN.OnReceiveNotification("));
        assertTrue(logged("Unity").get(2).contains("\"message\":\"level up\""));

        // Called directly on the callback, so the log line exists at once and no await is needed;
        // it is the fourth, at index 3.
        app.onLaunchFromNotification(new PrivoniaMessaging.NotificationEvent("n1", "tapped", null, true));
        assertTrue(logged("Unity").get(3).startsWith("MAJIN.OnLaunchFromNotification("));
        assertTrue(logged("Unity").get(3).contains("\"message\":\"tapped\""));
    }

    @Test
    public void thePassThroughsReachTheSdk() throws Exception {
        initializePlugin("game-1");
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

        // Seconds in, milliseconds out: 4102444800 becomes a trigger time of 4102444800000.
        plugin.scheduleLocalNotification("hi", 4102444800L, "new-year");
        idle();
        assertEquals(4102444800000L, shadowOf(alarms).getScheduledAlarms().get(0).triggerAtTime);
        plugin.cancelLocalNotification("new-year");
        idle();
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());

        plugin.sendPageView("stage1");
        plugin.sendCustom(new CustomAttribute());
        idle();
        // No server or registration exists here, so the page view and the custom log both stay in
        // the store, giving two entries.
        TestApp.await(() -> new MessageLogStore(app).listIds().size() == 2);

        plugin.setNotificationsEnabled(false);
        idle();
        assertFalse(plugin.isNotificationsEnabled());
        // With notifications off, the registration id is empty.
        assertEquals("", plugin.getRegistrationId());

        ShadowSettings.setCanDrawOverlays(false);
        assertFalse(plugin.hasOverlayPermission());
        // The permission check fails, so the request must start the overlay settings screen on
        // Unity's current activity.
        plugin.requestOverlayPermission(false);
        idle();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                shadowOf(UnityPlayer.currentActivity).getNextStartedActivity().getAction());
    }

    @Test
    public void theTrackerPluginReachesTheTracker() throws Exception {
        UnityTrackerPlugin tracker = create(UnityTrackerPlugin.class);
        // Both settings are made before initialize and must appear in its log line.
        tracker.setLocationAfterCVTracking("https://example.test/cv");
        tracker.setInstalledAppsCollectionEnabled(true);
        tracker.initialize("trk-1");
        tracker.pushEvent("start");
        // The array holds key and value pairs, so {"item", "sword"} reaches the tracker as the map
        // {item=sword}.
        tracker.pushEvent("buy", new String[] {"item", "sword"});
        idle();

        assertEquals("https://example.test/cv", tracker.getLocationAfterCVTracking());
        assertTrue(tracker.isInstalledAppsCollectionEnabled());
        List<String> calls = logged("PrivoniaTracker");
        assertEquals("initialize trk-1 locationAfterCV=https://example.test/cv installedApps=true", calls.get(0));
        assertEquals("pushEvent start", calls.get(1));
        assertEquals("pushEvent buy {item=sword}", calls.get(2));

        try {
            // An odd-length array has no value for its last key and must throw
            // ArrayIndexOutOfBoundsException.
            tracker.pushEvent("buy", new String[] {"item"});
            throw new AssertionError("an odd-length array must throw");
        } catch (ArrayIndexOutOfBoundsException expected) {
            assertNotNull(expected);
        }
    }

    @Test
    public void anUnknownOptionNumberMeansNone() {
        // 7 matches no option, so it falls back to NONE.
        assertEquals(PrivoniaMessaging.Configuration.NotificationOption.NONE,
                PrivoniaMessaging.Configuration.NotificationOption.fromInteger(7));
    }
}
