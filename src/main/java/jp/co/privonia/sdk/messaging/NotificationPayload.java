/*
 * Holds one push message parsed from its JSON text. The text is either given as a string or built
 * from a key/value map, whose JSON serialization then becomes original. Both constructors share
 * parseFields and wrap any JSONException in an IllegalStateException. message is the only required
 * key; every other field defaults to an empty string. Helpers turn the schedule id into an int and
 * the extra field into a JSON object.
 */
package jp.co.privonia.sdk.messaging;

import android.text.TextUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class NotificationPayload implements Cloneable {
    String original;
    String thumbnailUrl;
    /**
     * Not read from the JSON. It stays 0 unless it is assigned after construction.
     */
    int notificationId;
    String messageId;
    String viewerId;
    String extra;
    String body;
    String url;
    String label;
    String dialog;
    String scheduleId;

    NotificationPayload(String original) {
        this.original = original;
        try {
            JSONObject json = new JSONObject(original);
            parseFields(json);
        } catch (JSONException cause) {
            throw new IllegalStateException("Invalid notification data:" + original, cause);
        }
    }

    NotificationPayload(Map<String, String> map) {
        try {
            JSONObject json = new JSONObject();
            // Map values are put as strings, so a number sent through the map arrives as its text.
            for (Map.Entry<String, String> entry : map.entrySet()) {
                json.put(entry.getKey(), entry.getValue());
            }
            this.original = json.toString();
            parseFields(json);
        } catch (JSONException cause) {
            throw new IllegalStateException("Invalid notification map:" + map.toString(), cause);
        }
    }

    private void parseFields(JSONObject json) throws JSONException {
        this.thumbnailUrl = json.optString("thumbnail", "");
        //message_idが無い場合はschedule_idを使う。
        this.messageId = json.optString(json.has("message_id") ? "message_id" : "schedule_id", "");
        this.viewerId = json.optString("viewer_id", "");
        this.extra = json.optString("extra", "");
        // getString throws for a missing message key, which makes the whole payload invalid.
        this.body = json.getString("message");
        this.url = json.optString("url", "");
        this.label = json.optString("label", "");
        this.dialog = json.optString("dialog", "");
        this.scheduleId = json.optString("schedule_id", "");
    }

    /**
     * Example: "42" gives 42. Null, empty, non-numeric or out-of-int-range text such as
     * "99999999999" gives 0.
     */
    public int getScheduleIdValue() {
        if (this.scheduleId == null || this.scheduleId.isEmpty()) {
            return 0;
        }

        try {
            return Integer.parseInt(this.scheduleId);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * A field-by-field copy; null, after logging, only if cloning fails.
     */
    public NotificationPayload copy() {
        try {
            return (NotificationPayload) super.clone();
        } catch (Throwable any) {
            ErrorLogger.log(any);
        }
        return null;
    }

    JSONObject getExtraJson() {
        // Null for an empty extra or for text that isn't a JSON object, such as "[1]"; the parse
        // error is logged.
        if (TextUtils.isEmpty(extra)) {
            return null;
        }

        JSONObject json = null;
        try {
            json = new JSONObject(extra);
        } catch (Throwable t) {
            //不正なjson.全体を無視する
            ErrorLogger.log(t);
        }
        return json;
    }

    /**
     * Delegates to copy. Every field is a String or an int, so the copy shares no mutable state
     * with the source.
     */
    @Override
    public Object clone() {
        return copy();
    }

    @Override
    public String toString() {
        return "Message{" +
                "original='" + original + '\'' +
                ", thumbnailUrl='" + thumbnailUrl + '\'' +
                ", notificationId=" + notificationId +
                ", id='" + messageId + '\'' +
                ", viewerId='" + viewerId + '\'' +
                ", extra='" + extra + '\'' +
                ", body='" + body + '\'' +
                ", url='" + url + '\'' +
                ", label='" + label + '\'' +
                ", dialog='" + dialog + '\'' +
                ", scheduleId='" + scheduleId + '\'' +
                '}';
    }

}
