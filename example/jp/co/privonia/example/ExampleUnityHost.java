/*
 * Plays Unity's side for the Unity plugin under Robolectric. It sets UnityPlayer.currentActivity,
 * builds UnityPlugin through its non-public constructor, sets a notification title and initializes
 * the plugin with an app id, against a server from ExampleHost.startServer. It then starts one
 * more activity, waits until two messages are logged under the "Unity" tag, and prints them
 * together with the registration id.
 */
package jp.co.privonia.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Constructor;

import jp.co.privonia.sdk.majin.unityplugin.UnityApplication;
import jp.co.privonia.sdk.majin.unityplugin.UnityPlugin;
import jp.co.privonia.sdk.server.MessagingServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * Unity's part for a Unity app: its activity is current, it creates UnityPlugin as its JNI does
 * and calls it; what reaches UnityPlayer.UnitySendMessage is printed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = UnityApplication.class)
public class ExampleUnityHost {

    @Test
    public void run() throws Exception {
        MessagingServer server = ExampleHost.startServer("example-unity");
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();

        // The constructor is not public, so reflection with setAccessible is the only way to
        // create the plugin here.
        Constructor<UnityPlugin> constructor = UnityPlugin.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        UnityPlugin plugin = constructor.newInstance();
        plugin.setNotificationTitle("Unity Game");
        plugin.initialize("example-unity");
        // Runs whatever initialize posted to the main looper before the next activity starts.
        shadowOf(Looper.getMainLooper()).idle();

        Robolectric.buildActivity(Activity.class).setup();
        // Each message sent to Unity shows up here as a log entry tagged "Unity". The wait returns
        // quietly if fewer than two arrive within its time limit.
        ExampleHost.waitFor(() -> ShadowLog.getLogsForTag("Unity").size() == 2);
        System.out.println("unity registration id: " + plugin.getRegistrationId());
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            System.out.println("UnitySendMessage: " + item.msg);
        }
        server.stop();
    }
}
