/*
 * Stand-in for Google Play services' AdvertisingIdClient (play-services-ads-identifier), an ad
 * service that is not available here. The device's advertising id is a random one, made once
 * and kept for the life of the process; ad tracking is never limited.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.util.UUID;

public class AdvertisingIdClient {
    private static Info deviceInfo;

    public static synchronized Info getAdvertisingIdInfo(Context context) {
        if (deviceInfo == null) {
            deviceInfo = new Info(UUID.randomUUID().toString(), false);
        }
        return deviceInfo;
    }

    public static class Info {
        private final String id;
        private final boolean limitAdTrackingEnabled;

        public Info(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }
}
