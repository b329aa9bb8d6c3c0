/*
 * Checks device registration and the sending of logs against a local MessagingServer.
 * TestApp.startServer puts the server's URL in a system property, and the server records every
 * request by kind ("register", "launch", "pageview", "attributes") with its body and viewer id.
 * Registration starts when an activity starts. registerDevice waits until registration has both
 * called back and saved the advertising id, so later steps can rely on a viewer id being present.
 * Logs sent before registration, or while offline, wait in MessageLogStore and are checked until
 * that store empties.
 */
package jp.co.privonia.sdk.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import jp.co.privonia.sdk.server.MessagingServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class RegistrationTest {
    private final TestApp app = (TestApp) RuntimeEnvironment.getApplication();
    /**
     * Null in tests that never start a server, which is why stopServer checks it; stopping it
     * after each test keeps a server from outliving its test.
     */
    private MessagingServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Waits for the saved advertising id as well as the callback, since that is written at the end
     * of registration. It returns the activity controller so a test can pause and stop it to leave
     * the app.
     */
    private ActivityController<Activity> registerDevice() throws Exception {
        server = TestApp.startServer(TestApp.APP_ID);
        ActivityController<Activity> activity = TestApp.startActivity();
        TestApp.await(() -> app.calls.contains("onRegisterPush")
                && !MessagingCore.getDeviceInfo().getPreviousAdvertisingId().isEmpty());
        return activity;
    }

    /**
     * Parses the newest record of the given kind; throws if there is none.
     */
    private JSONObject lastBody(String kind) throws Exception {
        List<MessagingServer.Record> records = server.records(kind);
        return new JSONObject(records.get(records.size() - 1).body);
    }

    @Test
    public void initializeSavesTheStyleAndEnablesNotifications() {
        // initialize saves the style to preferences, and loadFromPreferences reads it back without
        // the in-memory configuration.
        app.initialize(new PrivoniaMessaging.Configuration.NotificationStyle()
                .setNotificationTitle("News")
                .setNotificationOption(PrivoniaMessaging.Configuration.NotificationOption.STACK));

        PrivoniaMessaging.Configuration.NotificationStyle saved =
                PrivoniaMessaging.Configuration.NotificationStyle.loadFromPreferences(app);
        assertEquals("News", saved.getNotificationTitle());
        assertEquals(PrivoniaMessaging.Configuration.NotificationOption.STACK, saved.getNotificationOption());
        assertTrue(PrivoniaMessaging.isNotificationsEnabled());
    }

    @Test
    public void firstLaunchRegistersTheDeviceAndSendsTheLaunchLog() throws Exception {
        registerDevice();

        List<MessagingServer.Record> registrations = server.records("register");
        assertEquals(1, registrations.size());
        assertEquals(registrations.get(0).viewerId, PrivoniaMessaging.getRegistrationId());
        // Exact order: the user is registered before push.
        assertEquals(Arrays.asList("onRegisterUser", "onRegisterPush"), app.calls);
        assertTrue(new JSONObject(registrations.get(0).body).has("tok"));

        // the launch log waited for the viewer id; the next send takes it along
        PrivoniaMessaging.sendPageView("top");
        // The launch log was held back until a viewer id existed, and it goes out together with
        // the page view.
        TestApp.await(() -> server.records("launch").size() == 1 && server.records("pageview").size() == 1);
        JSONObject launch = lastBody("launch");
        // The timestamp must be ISO 8601 in UTC with milliseconds and a trailing Z.
        assertTrue(launch.getString("launch_at").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}Z"));
        assertEquals(1, launch.getInt("pushenabled"));
        assertEquals("top", lastBody("pageview").getString("screen"));
        assertEquals(PrivoniaMessaging.getRegistrationId(), server.records("pageview").get(0).viewerId);
    }

    @Test
    public void customAttributesReachTheServer() throws Exception {
        registerDevice();
        CustomAttribute attribute = new CustomAttribute();
        attribute.setString("name", "ta\"ro\\");
        attribute.setInteger("age", 20);
        attribute.setBoolean("member", true);
        attribute.setDate("birthday", 2000, 3, 4);
        attribute.setDate("joined", new Date(0));
        // The default zone is Tokyo only while setTime runs. Time 0 must still come out as
        // 1970-01-01T00:00:00.000Z, which shows the zone does not shift the instant, and restoring
        // the old zone keeps later tests unaffected.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        attribute.setTime("seen", 0);
        TimeZone.setDefault(zone);
        attribute.setStringArray("tags", Arrays.asList("a\"", "b"));
        attribute.setStringArray("none", Collections.<String>emptyList());
        // A removed key must not be sent.
        attribute.setString("removed", "x");
        attribute.removeAttribute("removed");
        // The clone is taken before "name" is removed from the original, so the sent copy keeps
        // it. That gives 8 keys: name, age, member, birthday, joined, seen, tags and none.
        CustomAttribute sent = attribute.clone();
        attribute.removeAttribute("name");

        PrivoniaMessaging.sendCustom(sent);
        TestApp.await(() -> server.records("attributes").size() == 1);

        JSONObject attributes = lastBody("attributes").getJSONObject("attributes");
        assertEquals(8, attributes.length());
        // Each attribute's value is itself a JSON string, holding an object keyed by its type; the
        // quote and the backslash must survive both levels of escaping.
        assertEquals("ta\"ro\\", new JSONObject(attributes.getString("name")).getJSONObject("string_value").getString("value"));
        assertEquals(20, new JSONObject(attributes.getString("age")).getJSONObject("sint_value").getInt("value"));
        assertTrue(new JSONObject(attributes.getString("member")).getJSONObject("bool_value").getBoolean("value"));
        JSONObject birthday = new JSONObject(attributes.getString("birthday")).getJSONObject("datetime");
        // The month is sent as given: setDate(2000, 3, 4) gives month 3, not a zero-based shift.
        assertEquals("2000-3-4", birthday.getInt("year") + "-" + birthday.getInt("month") + "-" + birthday.getInt("date"));
        assertEquals(1970, new JSONObject(attributes.getString("joined")).getJSONObject("datetime").getInt("year"));
        assertEquals("1970-01-01T00:00:00.000Z", new JSONObject(attributes.getString("seen")).getString("timestamp"));
        assertEquals("[\"a\\\"\",\"b\"]", new JSONObject(attributes.getString("tags")).getJSONObject("string_array").getJSONArray("array").toString());
        assertEquals(0, new JSONObject(attributes.getString("none")).getJSONObject("string_array").getJSONArray("array").length());
    }

    @Test
    public void logsWaitForAViewerIdAndForTheNetwork() throws Exception {
        // Before registration there is no viewer id, so the page view is only stored.
        MessageLogStore store = new MessageLogStore(app);
        PrivoniaMessaging.sendPageView("before-registration");
        TestApp.await(() -> store.listIds().size() == 1);

        registerDevice();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // A null active network means offline, so the "offline" page view must stay queued through
        // settle.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        PrivoniaMessaging.sendPageView("offline");
        TestApp.settle();
        assertEquals(0, server.records("pageview").size());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        PrivoniaMessaging.sendPageView("online");
        // All three page views are sent, the earliest first, and the store then empties.
        TestApp.await(() -> server.records("pageview").size() == 3 && store.listIds().isEmpty());
        assertEquals("before-registration", new JSONObject(server.records("pageview").get(0).body).getString("screen"));
    }

    @Test
    public void aRegisteredDeviceWithTheSameAdvertisingIdDoesNotRegisterAgain() throws Exception {
        // Pausing and stopping leaves the app, and initialize then acts as a new process. The
        // second start sends a second launch log but no second register, because the advertising
        // id has not changed.
        registerDevice().pause().stop();

        app.initialize(new PrivoniaMessaging.Configuration.NotificationStyle());
        TestApp.startActivity();
        TestApp.await(() -> server.records("launch").size() == 2);

        assertEquals(1, server.records("register").size());
    }

    @Test
    public void aFailedRegistrationStoresNothingAndCallsNoCallback() throws Exception {
        // This server does not know APP_ID, so the first start cannot register. The second server
        // knows the id but is set unavailable, so neither start may store a registration id or
        // call a callback.
        server = TestApp.startServer("another-app");
        TestApp.startActivity().pause().stop();
        TestApp.settle();

        server.stop();
        server = TestApp.startServer(TestApp.APP_ID);
        server.setAvailable(false);
        app.initialize(new PrivoniaMessaging.Configuration.NotificationStyle());
        TestApp.startActivity();
        TestApp.settle();

        assertEquals("", PrivoniaMessaging.getRegistrationId());
        assertTrue(app.calls.isEmpty());
    }

    @Test
    public void aLogRefusedForAnUnknownViewerIsDropped() throws Exception {
        registerDevice();
        // A viewer id the server does not know makes it refuse the log; the log must be deleted
        // from the store rather than kept for retry.
        MessagingCore.getViewerInfo().setViewerId("v999");

        PrivoniaMessaging.sendPageView("lost");
        TestApp.await(() -> new MessageLogStore(app).listIds().isEmpty());
        assertEquals(0, server.records("pageview").size());
    }
}
