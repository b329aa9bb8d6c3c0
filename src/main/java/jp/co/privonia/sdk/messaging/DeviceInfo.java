/*
 * Reports the OS version, the app's version name and the advertising-id info. It also remembers
 * the last advertising id in a private preferences file so callers can compare it with the current
 * one. Failures are absorbed: a failed package lookup gives an empty version, and a failed
 * advertising-id call is logged and gives null.
 */
package jp.co.privonia.sdk.messaging;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Device facts sent with registrations and logs, and the advertising id last registered.
 */
class DeviceInfo {
    private final Context context;
    private final SharedPreferences prefs;

    DeviceInfo(Context context) {
        // Keeping only the application context means this object never holds on to an activity.
        this.context = context.getApplicationContext();
        prefs = this.context.getSharedPreferences("jp.co.privonia.sdk.messaging.device", Context.MODE_PRIVATE);
    }

    String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    String getAppVersion() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Any exception is logged and turned into null, including the one the Play services call
     * throws when it runs on the main thread.
     */
    AdvertisingIdClient.Info getAdvertisingInfo() {
        try {
            return AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (Exception e) {
            ErrorLogger.log(e);
            return null;
        }
    }

    String getPreviousAdvertisingId() {
        return prefs.getString("previousAdvertisingId", "");
    }

    /**
     * The stored id changes only when lookup succeeds; on failure the previous id stays.
     */
    void update() {
        AdvertisingIdClient.Info info = getAdvertisingInfo();
        if (info != null) {
            prefs.edit().putString("previousAdvertisingId", info.getId()).apply();
        }
    }
}
