/*
 * Checks how incoming push messages are handled. Each test starts PushMessagingService with an
 * intent whose string extras form the message data, then reads back the notifications posted to
 * Robolectric's NotificationManager and the callbacks that TestApp records. Whether the app counts
 * as foreground depends on one thing: whether the test started an activity through
 * TestApp.startActivity before pushing. A tapped notification is checked through the callback it
 * fires, the log it saves in MessageLogStore and the opened message id it writes to preferences.
 */
package jp.co.privonia.sdk.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class PushServiceTest {
    private final TestApp app = (TestApp) RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * Takes alternating key and value arguments, so ("message", "hi") adds one extra; an odd count
     * throws at keysAndValues[i + 1]. startCommand runs the service's handling on this thread, and
     * settle then idles the main looper for about a second so that posted work also finishes.
     */
    private void push(String... keysAndValues) throws Exception {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            intent.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        }
        Robolectric.buildService(PushMessagingService.class, intent).create().startCommand(0, 1);
        TestApp.settle();
    }

    /**
     * Lists only the notifications still posted, which is how a tap that cancels its notification
     * shows up as an empty list.
     */
    private List<Notification> shown() {
        return shadowOf(notifications).getAllNotifications();
    }

    @Test
    public void aPushInTheBackgroundIsShownAndItsTapIsLogged() throws Exception {
        // Gives the notification a launch activity, so that its contentIntent has somewhere to go
        // when sent below.
        PrivoniaMessaging.Configuration.setNotificationLaunchActivity(app, LocalNotificationTest.NewsActivity.class);
        push("message", "sale today", "schedule_id", "42", "extra", "{\"page\":\"sale\"}");
        assertEquals(1, shown().size());
        assertEquals("sale today", shadowOf(shown().get(0)).getContentText());

        // Firing the PendingIntent stands for the user's tap; the await then polls until both the
        // launch callback and a saved log have appeared.
        shown().get(0).contentIntent.send();
        TestApp.await(() -> app.calls.contains("onLaunchFromNotification") && !new MessageLogStore(app).listIds().isEmpty());

        assertTrue(shown().isEmpty());
        assertEquals("42", app.lastEvent.getNotificationId());
        assertEquals("sale", app.lastEvent.getExtra().getString("page"));
        assertTrue(app.lastEvent.getRemoteNotification());
        MessageLogStore store = new MessageLogStore(app);
        // findById returns a pair whose second part is the JSON body; the string schedule_id "42"
        // comes out as the integer field sched.
        JSONObject launch = new JSONObject(store.findById(store.listIds().get(0)).second);
        assertEquals(42, launch.getInt("sched"));
        assertEquals("42", app.getSharedPreferences("jp.co.privonia.sdk.messaging.viewer", Context.MODE_PRIVATE)
                .getString("openedMessageId", ""));
    }

    @Test
    public void aPushInTheForegroundGoesToTheCallback() throws Exception {
        // With an activity running, the push must go to the callback with isActive true, and no
        // notification is posted.
        TestApp.startActivity();
        push("message", "hello", "message_id", "m1", "extra", "{\"coupon\":\"A1\"}");

        assertTrue(shown().isEmpty());
        assertEquals("[onReceiveNotification true]", app.calls.toString());
        assertEquals("m1", app.lastEvent.getNotificationId());
        assertEquals("A1", app.lastEvent.getExtra().getString("coupon"));
        assertTrue(app.lastEvent.getRemoteNotification());
    }

    @Test
    public void aPushWithoutAMessageShowsNothing() throws Exception {
        // The data has no "message" key, so nothing may be posted and no callback may run.
        push("schedule_id", "7");

        assertTrue(shown().isEmpty());
        assertTrue(app.calls.isEmpty());
    }
}
