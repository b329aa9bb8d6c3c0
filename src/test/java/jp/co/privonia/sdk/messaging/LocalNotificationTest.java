/*
 * Tests local notifications through the public PrivoniaMessaging API under Robolectric with
 * TestApp. It covers one alarm per label, the enable switch, a fired alarm in the background
 * versus the foreground, how each notification option combines notifications, taps and swipes, the
 * popup overlay with its buttons and wake locks, and the overlay permission calls. Alarms are
 * fired by sending their PendingIntent directly. TestApp.settle and TestApp.await let background
 * work and the main looper finish before each assertion.
 */
package jp.co.privonia.sdk.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import jp.co.privonia.sdk.messaging.PrivoniaMessaging.Configuration.NotificationOption;
import jp.co.privonia.sdk.messaging.PrivoniaMessaging.Configuration.NotificationStyle;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class LocalNotificationTest {
    public static class NewsActivity extends Activity {
    }

    private final TestApp app = (TestApp) RuntimeEnvironment.getApplication();
    private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * Schedules the alarm a minute ahead only so that one exists, then sends the next scheduled
     * alarm's PendingIntent at once and settles, so the alarm's effects are complete on return.
     */
    private void scheduleAndFire(String text, String label) throws Exception {
        PrivoniaMessaging.scheduleLocalNotification(app, text, new Date(System.currentTimeMillis() + 60000), label);
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        TestApp.settle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Notification> shown() {
        return shadowOf(notifications).getAllNotifications();
    }

    /**
     * Collects every window view that is a CustomRelativeLayout; the tests count these as the
     * popups on screen.
     */
    private List<View> popups() {
        List<View> popups = new ArrayList<>();
        for (View view : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (view instanceof CustomRelativeLayout) {
                popups.add(view);
            }
        }
        return popups;
    }

    /**
     * Looks views up by resource name in the app package, as ResourceLookup does for the SDK.
     */
    private View find(View popup, String name) {
        return ResourceLookup.findView(app, popup, name);
    }

    /**
     * Counts stored message logs whose code is the LAUNCH event code and whose text contains the
     * given substring; the tests pass "launch_at" to count launches.
     */
    private int launchLogs(String with) {
        MessageLogStore store = new MessageLogStore(app);
        int count = 0;
        for (Long id : store.listIds()) {
            android.util.Pair<Integer, String> log = store.findById(id);
            if (log.first == EventSender.EventType.LAUNCH.getCode() && log.second.contains(with)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Scheduling the same label twice keeps only the later alarm, and cancelling removes it. A
     * second cancel returns false because nothing is left for that label.
     */
    @Test
    public void aLabelHasOneAlarmUntilItIsCancelled() {
        Date later = new Date(System.currentTimeMillis() + 120000);
        PrivoniaMessaging.scheduleLocalNotification(app, "first", new Date(System.currentTimeMillis() + 60000), "sale");
        PrivoniaMessaging.scheduleLocalNotification(app, "second", later, "sale");

        List<ShadowAlarmManager.ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
        assertEquals(1, scheduled.size());
        // The first call sets +60000 ms and the second +120000 ms under label "sale"; the one
        // alarm left fires at the later time.
        assertEquals(later.getTime(), scheduled.get(0).triggerAtTime);
        assertEquals(AlarmManager.RTC_WAKEUP, scheduled.get(0).type);

        PrivoniaMessaging.cancelLocalNotification(app, "sale");
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        assertFalse(MessagingCore.cancelLocalNotification(app, "sale"));
    }

    @Test
    public void theSwitchIsKeptAndStopsScheduling() {
        // The switch is turned off before initialize and is still off afterwards, so it is kept
        // apart from the configuration. With it off, scheduling adds no alarm.
        PrivoniaMessaging.setNotificationsEnabled(false);
        app.initialize(new NotificationStyle());

        assertFalse(PrivoniaMessaging.isNotificationsEnabled());
        PrivoniaMessaging.scheduleLocalNotification(app, "hello", new Date(System.currentTimeMillis() + 60000), "a");
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }

    @Test
    public void aFiredAlarmInTheBackgroundShowsANotification() throws Exception {
        app.initialize(new NotificationStyle().setNotificationTitle("News")
                .setNotificationIcon("jp_co_privonia_messaging_sdk_popup_icon"));
        scheduleAndFire("hello", "a");

        assertEquals(1, shown().size());
        Notification notification = shown().get(0);
        assertEquals("News", shadowOf(notification).getContentTitle());
        assertEquals("hello", shadowOf(notification).getContentText());
        assertEquals(ResourceLookup.getIdentifier(app, "jp_co_privonia_messaging_sdk_popup_icon", "drawable"),
                notification.getSmallIcon().getResId());
        // In the background the alarm produces only a notification and no callback.
        assertTrue(app.calls.isEmpty());
    }

    /**
     * Each option is tried on the same app: MULTIPLE gives one notification per alarm, OVERWRITE
     * keeps one with the latest text, STACK merges them under a summary, and NONE shows nothing.
     */
    @Test
    public void theOptionDecidesHowNotificationsAddUp() throws Exception {
        app.initialize(new NotificationStyle().setNotificationOption(NotificationOption.MULTIPLE));
        scheduleAndFire("one", "a");
        scheduleAndFire("two", "b");
        assertEquals(2, shown().size());
        // With no title or icon configured, the default title text and the system default app icon
        // are used.
        assertEquals("タイトル未指定", shadowOf(shown().get(0)).getContentTitle());
        assertEquals(android.R.drawable.sym_def_app_icon, shown().get(0).getSmallIcon().getResId());

        // Clearing the notifications between cases makes each count start from zero; initializing
        // again switches the option.
        notifications.cancelAll();
        app.initialize(new NotificationStyle().setNotificationOption(NotificationOption.OVERWRITE));
        scheduleAndFire("one", "a");
        scheduleAndFire("two", "b");
        assertEquals(1, shown().size());
        assertEquals("two", shadowOf(shown().get(0)).getContentText());

        notifications.cancelAll();
        app.initialize(new NotificationStyle().setNotificationOption(NotificationOption.STACK)
                .setSummaryForStackedNotifications("%d件の新着"));
        scheduleAndFire("one", "a");
        assertEquals("one", shadowOf(shown().get(0)).getContentText());
        scheduleAndFire("two", "b");
        assertEquals(1, shown().size());
        // For the stack, the first alarm shows its own text. On the second, "%d" in the summary
        // format is filled with the count 2, and both texts are kept as two lines.
        assertEquals("2件の新着", shadowOf(shown().get(0)).getContentText());
        assertEquals(2, shown().get(0).extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES).length);

        notifications.cancelAll();
        app.initialize(new NotificationStyle().setNotificationOption(NotificationOption.NONE));
        scheduleAndFire("one", "a");
        assertTrue(shown().isEmpty());
    }

    /**
     * With an activity started the app is in the foreground: nothing is shown,
     * onReceiveNotification is called with true, and the event is not marked as remote.
     */
    @Test
    public void aFiredAlarmInTheForegroundGoesToTheCallback() throws Exception {
        TestApp.startActivity();
        scheduleAndFire("hello", "a");

        assertTrue(shown().isEmpty());
        assertEquals("[onReceiveNotification true]", app.calls.toString());
        assertEquals("hello", app.lastEvent.getMessage());
        assertFalse(app.lastEvent.getRemoteNotification());
    }

    /**
     * After one launch and then a re-initialization with a start, pause and stop, a fired alarm
     * shows a notification and makes no callback, so the app counts as in the background. Waiting
     * for each launch log lets that launch's work finish before the next step.
     */
    @Test
    public void aProcessEndedOnScreenLeavesTheNextProcessInTheBackground() throws Exception {
        TestApp.startActivity();
        TestApp.await(() -> launchLogs("launch_at") == 1);

        app.initialize(new NotificationStyle());
        TestApp.startActivity().pause().stop();
        TestApp.await(() -> launchLogs("launch_at") == 2);

        scheduleAndFire("hello", "a");
        assertEquals(1, shown().size());
        assertTrue(app.calls.isEmpty());
    }

    /**
     * Tapping the notification calls onLaunchFromNotification, logs one launch, and starts the
     * configured activity with FLAG_ACTIVITY_NEW_TASK, which Android requires when starting an
     * activity from a non-activity context. It also stores the opened message id in the viewer
     * preferences.
     */
    @Test
    public void aTapOpensTheConfiguredActivity() throws Exception {
        PrivoniaMessaging.Configuration.setNotificationLaunchActivity(app, NewsActivity.class);
        scheduleAndFire("hello", "a");

        shown().get(0).contentIntent.send();
        TestApp.await(() -> app.calls.contains("onLaunchFromNotification") && launchLogs("launch_at") == 1);

        assertEquals("hello", app.lastEvent.getMessage());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(NewsActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertNotNull(app.getSharedPreferences("jp.co.privonia.sdk.messaging.viewer", Context.MODE_PRIVATE)
                .getString("openedMessageId", null));
    }

    /**
     * NewsActivity is registered as the MAIN/LAUNCHER activity and no launch activity is
     * configured. After newProcess, a tap restores the configuration with TestApp.APP_ID and opens
     * that launcher activity.
     */
    @Test
    public void aTapAfterTheProcessEndedRestoresTheConfigurationAndOpensTheLauncher() throws Exception {
        ComponentName launcher = new ComponentName(app, NewsActivity.class);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, main);
        scheduleAndFire("hello", "a");

        app.newProcess();
        shown().get(0).contentIntent.send();
        TestApp.await(() -> launchLogs("launch_at") == 1);

        assertEquals(TestApp.APP_ID, MessagingCore.getConfiguration().getAppId());
        assertEquals(launcher, shadowOf(app).getNextStartedActivity().getComponent());
    }

    /**
     * In STACK mode, swiping the notification away sends its deleteIntent, which empties the
     * stored stack and starts no activity.
     */
    @Test
    public void swipingAStackAwayClearsIt() throws Exception {
        app.initialize(new NotificationStyle().setNotificationOption(NotificationOption.STACK));
        scheduleAndFire("one", "a");
        assertEquals(1, MessagingPrefs.NotificationStore.getAllNotifications(app).size());

        shown().get(0).deleteIntent.send();
        TestApp.settle();
        assertTrue(MessagingPrefs.NotificationStore.getAllNotifications(app).isEmpty());
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    /**
     * With popups enabled, each alarm opens a popup showing the title, text and icon. The negative
     * button closes only its own popup, while the positive button closes every popup, releases the
     * wake lock, reports the latest message and starts the launch activity. The back key closes a
     * popup and releases its wake lock. A locked screen gets no popup but still releases the lock.
     */
    @Test
    public void thePopupShowsTheMessageAndItsButtonsWork() throws Exception {
        app.initialize(new NotificationStyle().setNotificationTitle("News").setNotificationPopupEnabled(true)
                .setNotificationIcon("jp_co_privonia_messaging_sdk_popup_icon"));
        PrivoniaMessaging.Configuration.setNotificationLaunchActivity(app, NewsActivity.class);
        scheduleAndFire("one", "a");
        TestApp.await(() -> popups().size() == 1);
        // The wake lock taken for the first alarm is kept so the test can later check that it was
        // released.
        PowerManager.WakeLock firstLock = ShadowPowerManager.getLatestWakeLock();
        scheduleAndFire("two", "b");
        TestApp.await(() -> popups().size() == 2);

        View first = popups().get(0);
        assertEquals("News", ((TextView) find(first, "jp_co_privonia_messaging_sdk_notification_popup_name")).getText().toString());
        assertEquals("one", ((TextView) find(first, "jp_co_privonia_messaging_sdk_notification_popup_text")).getText().toString());
        assertNotNull(((ImageView) find(first, "jp_co_privonia_messaging_sdk_notification_popup_icon")).getDrawable());

        find(first, "jp_co_privonia_messaging_sdk_popup_button_negative").performClick();
        idle();
        assertEquals(1, popups().size());

        ((Button) find(popups().get(0), "jp_co_privonia_messaging_sdk_popup_button_positive")).performClick();
        TestApp.await(() -> app.calls.contains("onLaunchFromNotification"));
        assertTrue(popups().isEmpty());
        assertFalse(firstLock.isHeld());
        assertEquals("two", app.lastEvent.getMessage());
        assertEquals(NewsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        scheduleAndFire("three", "c");
        TestApp.await(() -> popups().size() == 1);
        find(popups().get(0), "jp_co_privonia_messaging_sdk_popup_button_positive").performClick();
        TestApp.await(() -> "three".equals(app.lastEvent.getMessage()));
        TestApp.settle();
        // Exactly two launches are expected, one for "two" and one for "three"; settling first
        // means a late duplicate call would also be counted.
        assertEquals(2, Collections.frequency(app.calls, "onLaunchFromNotification"));

        scheduleAndFire("four", "d");
        TestApp.await(() -> popups().size() == 1);
        View popup = popups().get(0);
        popup.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        popup.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        assertTrue(popups().isEmpty());
        PowerManager.WakeLock backKeyLock = ShadowPowerManager.getLatestWakeLock();
        assertFalse(backKeyLock.isHeld());

        // on a locked screen no popup is shown, and the screen is let go
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
        scheduleAndFire("five", "e");
        // Waits for a wake lock newer than the back-key one to be taken and then released.
        TestApp.await(() -> ShadowPowerManager.getLatestWakeLock() != backKeyLock
                && !ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(popups().isEmpty());
    }

    /**
     * hasOverlayPermission follows the canDrawOverlays setting. requestOverlayPermission called
     * with true shows the req_overlays string as a toast and opens the system overlay settings for
     * this package through a "package:" URI.
     */
    @Test
    public void overlayPermissionIsCheckedAndRequested() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowSettings.setCanDrawOverlays(true);
        assertTrue(PrivoniaMessaging.hasOverlayPermission(activity));
        ShadowSettings.setCanDrawOverlays(false);
        assertFalse(PrivoniaMessaging.hasOverlayPermission(activity));

        PrivoniaMessaging.requestOverlayPermission(activity, true);
        idle();

        assertEquals(app.getString(ResourceLookup.getIdentifier(app, "jp_co_privonia_messaging_sdk_req_overlays", "string")),
                ShadowToast.getTextOfLatestToast());
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.getAction());
        assertEquals(Uri.parse("package:" + app.getPackageName()), request.getData());
    }
}
