/*
 * Gathers the SDK's server-side helpers: deciding whether the device must register, building the
 * launch attributes, turning events into JSON log records and making the registration request. A
 * small URL builder prefixes every path with a base URL that a system property can override.
 * JsonParams wraps JSONObject so that put errors are logged rather than thrown and empty strings
 * are left out. Device, viewer and configuration state all come from MessagingCore.
 */
package jp.co.privonia.sdk.messaging;

import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import jp.co.privonia.sdk.internal.PrivoniaInternalLogger;
import jp.co.privonia.sdk.internal.PrivoniaInternalValues;

import org.json.JSONException;
import org.json.JSONObject;

class RegistrationUtil {

    private static class UrlBuilder {
        private StringBuilder builder = new StringBuilder();

        UrlBuilder() {
            // The base is read each time a builder is created, so a changed system property takes
            // effect on the next request.
            builder.append(System.getProperty("jp.co.privonia.sdk.messaging.url", "https://log.messaging.example/"));
        }

        public String build() {
            return builder.toString();
        }

        public UrlBuilder append(String chunk) {
            builder.append(chunk);
            return this;
        }
    }

    private static class JsonParams {
        private JSONObject json = new JSONObject();

        String toJsonString() {
            return json.toString();
        }

        void putInt(String key, int value) {
            try {
                json.put(key, value);
            } catch (JSONException e) {
                ErrorLogger.log(e);
            }
        }

        void putString(String key, String value) {
            // Null or empty values leave the key absent rather than writing an empty string.
            if (TextUtils.isEmpty(value)) return;
            try {
                json.put(key, value);
            } catch (JSONException e) {
                ErrorLogger.log(e);
            }
        }

        /**
         * Copies each map entry into a nested object. An entry that fails is logged and skipped.
         */
        void putMap(String key, Map<String, String> value) {
            JSONObject jsonObj = new JSONObject();
            for (String k : value.keySet()) {
                String mapValue = value.get(k);
                try {
                    jsonObj.put(k, mapValue);
                } catch (JSONException e) {
                    ErrorLogger.log(e);
                }
            }
            try {
                json.put(key, jsonObj);
            } catch (JSONException e) {
                ErrorLogger.log(e);
            }
        }
    }

    //イベントログ送信
    static class EventLogger {
        /**
         * Every event carries os=1, the OS, SDK and app versions, and the sandbox flag. The
         * caller's attributes are added afterwards and replace any common key with the same name.
         */
        void send(EventSender.EventType eventType, Map<String, Object> attributes) {
            try {
                PrivoniaMessaging.Configuration config = MessagingCore.getConfiguration();
                DeviceInfo deviceInfo = MessagingCore.getDeviceInfo();

                boolean inTest = config.isSandboxModeEnabled();

                JsonParams params = new JsonParams();
                params.putInt("os", 1);
                params.putString("osv", deviceInfo.getOsVersion());
                params.putString("sv", PrivoniaInternalValues.getSdkVersion());
                params.putString("apv", deviceInfo.getAppVersion());
                params.putInt("test", inTest ? 1 : 0);
                // Numbers go through their string form into an int, so a value such as 1.5, or one
                // outside int range, throws and the outer catch drops the whole event. Types other
                // than Number, String and Map are skipped.
                for (String key : attributes.keySet()) {
                    Object value = attributes.get(key);
                    if (value instanceof Number) {
                        params.putInt(key, Integer.valueOf(value.toString()));
                    } else if (value instanceof String) {
                        params.putString(key, value.toString());
                    } else if (value instanceof Map) {
                        params.putMap(key, (Map)value);
                    }
                }
                // The record is only queued here, under the event type's code.
                MessagingCore.getLogSender().enqueueLog(eventType.getCode(), params.toJsonString());
            } catch (Throwable cause) {
                ErrorLogger.log(cause);
            }

        }

    }

    //登録が必要かどうかを判定する
    static boolean shouldRegister() {
        // Decision order: a missing viewer id registers, and an unregistered push token registers.
        // Otherwise, only a non-empty advertising id that differs from the previous one does.
        // Missing device or advertising info means no registration. Example: previous "A" and
        // current "B" return true; an empty current id returns false.
        UserStore viewerInfo = MessagingCore.getViewerInfo();
        String reason;
        if (TextUtils.isEmpty(viewerInfo.getViewerId())) {
            reason = "register called because viewerID is empty";
        } else {
            PrivoniaInternalLogger.logDebug("unsent token: " + viewerInfo.getPushToken());
            if (viewerInfo.isPushRegistered()) {
                DeviceInfo deviceInfo = MessagingCore.getDeviceInfo();
                if (deviceInfo == null) {
                    return false;
                }
                String previousAdvertisingId = deviceInfo.getPreviousAdvertisingId();
                AdvertisingIdClient.Info advertisingInfo = deviceInfo.getAdvertisingInfo();
                if (advertisingInfo == null) {
                    return false;
                }
                String advertisingId = advertisingInfo.getId();
                PrivoniaInternalLogger.logDebug("current ATID: " + advertisingId);
                PrivoniaInternalLogger.logDebug("previous ATID: " + previousAdvertisingId);
                if (TextUtils.isEmpty(advertisingId) || advertisingId.equals(previousAdvertisingId)) {
                    return false;
                }
                reason = "register called because ATID has changed";
            } else {
                reason = "register called because token is empty or not yet sent to server";
            }
        }
        PrivoniaInternalLogger.logDebug(reason);
        return true;
    }

    static Map<String, Object> buildLaunchParams() {
        Map<String, Object> attributes = new HashMap<String, Object>();

        // Formats the current time in GMT with milliseconds and a literal Z suffix.
        SimpleDateFormat dateFmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        dateFmt.setTimeZone(TimeZone.getTimeZone("GMT"));

        String now = dateFmt.format(new Date());

        attributes.put("launch_at", now);

        boolean notificationEnabled = MessagingCore.isNotificationEnabled();

        // Flags are sent as 1 or 0 rather than as booleans.
        attributes.put("pushenabled", notificationEnabled ? 1 : 0);

        DeviceInfo deviceInfo = MessagingCore.getDeviceInfo();
        AdvertisingIdClient.Info advertisingInfo = deviceInfo.getAdvertisingInfo();
        if(advertisingInfo != null) {
            // Holds the limit-ad-tracking setting, not whether tracking is allowed; it is 0 when
            // advertising info is unavailable.
            attributes.put("ad_tracking_enabled", advertisingInfo.isLimitAdTrackingEnabled() ? 1 : 0);
        } else {
            attributes.put("ad_tracking_enabled", 0);
        }
        // A mutable HashMap, so callers can add keys such as sched before logging.
        return attributes;
    }

    //アプリ登録時の挙動
    static class Registrar {
        //端末を登録する
        JSONObject requestRegistration() {

            String appId = MessagingCore.getConfiguration().getAppId();
            UserStore viewerInfo = MessagingCore.getViewerInfo();

            String viewerId = viewerInfo.getViewerId();

            UrlBuilder urlBuilder = (new UrlBuilder())
                    .append("native_sdk")
                    .append("/" + appId);

            // First registration posts to native_sdk/<appId>/register; once a viewer id exists it
            // is put in the path.
            if (TextUtils.isEmpty(viewerId)) {
                urlBuilder.append("/register");
            } else {
                urlBuilder.append("/" + viewerId).append("/register");
            }

            String url = urlBuilder.build();
            // The parameters come from the same viewer state that chose the URL.
            String message = buildRegisterParams().toJsonString();

            PrivoniaInternalLogger.logDebug("register url: " + url);
            PrivoniaInternalLogger.logDebug("register message: " + message);

            HttpClient httpClient = new HttpClient(1000, 1000);
            HttpClient.HttpResult result = httpClient.post(url, message);

            // Any non-success response returns null, as does a body that isn't a JSON object.
            if (!result.isSuccess()) {
                PrivoniaInternalLogger.logError("registration failure. status code : " + result.getStatusCode());
                return null;
            }

            JSONObject obj = null;
            try {
                obj = new JSONObject(result.getBody());
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
            return obj;
        }

        JsonParams buildRegisterParams() {
            UserStore viewerInfo = MessagingCore.getViewerInfo();
            String token = viewerInfo.getPushToken();
            String viewerId = viewerInfo.getViewerId();

            DeviceInfo deviceInfo = MessagingCore.getDeviceInfo();
            AdvertisingIdClient.Info advertisingInfo = deviceInfo.getAdvertisingInfo();

            boolean adTrackingEnabled = false;
            if (advertisingInfo != null) {
                // Without advertising info the flag stays false and is sent as 0.
                adTrackingEnabled = advertisingInfo.isLimitAdTrackingEnabled();
            }

            boolean inTest = MessagingCore.getConfiguration().isSandboxModeEnabled();
            boolean notificationEnabled = MessagingCore.isNotificationEnabled();

            JsonParams params = new JsonParams();
            // Push, ad-tracking and advertising id fields are sent only on first registration,
            // when no viewer id exists yet. Later registrations send just the token and device
            // fields.
            if (TextUtils.isEmpty(viewerId)) {
                params.putInt("pushenabled", notificationEnabled ? 1 : 0);
                params.putInt("ad_tracking_enabled", adTrackingEnabled ? 1 : 0);
                if (advertisingInfo != null) {
                    params.putString("atid", advertisingInfo.getId());
                }
            }
            // An empty token is left out by putString.
            params.putString("tok", token);
            params.putInt("os", 1);
            params.putString("osv", deviceInfo.getOsVersion());
            params.putString("sv", PrivoniaInternalValues.getSdkVersion());
            params.putString("apv", deviceInfo.getAppVersion());
            params.putInt("test", inTest ? 1 : 0);

            return params;
        }
    }
}
