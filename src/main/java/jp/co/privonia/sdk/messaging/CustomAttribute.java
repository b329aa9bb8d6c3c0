package jp.co.privonia.sdk.messaging;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * A custom attribute object for sending with
 * {@link PrivoniaMessaging#sendCustom(CustomAttribute)}.
 *
 * setter with the same key will override previous attribute.
 *
 *
 * {@link PrivoniaMessaging#sendCustom(CustomAttribute)}を呼び出す際に
 * 引数として渡すためのカスタム属性インスタンスです.
 *
 * 同じキーのカスタム属性を重複して設定した場合には上書きされます.
 */
public class CustomAttribute implements Cloneable {
    /**
     * Each value is a JSON fragment built by the setters below; a later set with the same key
     * replaces the earlier value.
     */
    Map<String, String> attributes;

    public CustomAttribute() {
        attributes = new HashMap<>();
    }

    /**
     * month is stored as given, so callers pass 1 to 12, not the 0-based Calendar month.
     */
    private void putDate(String key, int year, int month, int date) {
        attributes.put(key, "{\"datetime\": {" +
                "\"year\": " + year + "," +
                "\"month\": " + month + "," +
                "\"date\": " + date +
                "}}");
    }

    @Override
    public CustomAttribute clone() {
        try {
            // The copy gets its own attributes map, so a later set on either leaves the other as
            // it is.
            CustomAttribute copied = (CustomAttribute) super.clone();
            copied.attributes = new HashMap<>(attributes);
            return copied;
        } catch (final Throwable e) {
            ErrorLogger.log(e);
            return null;
        }
    }

    public Map<String, Object> convertToMap() {
        // The map holds the live attributes map, so later changes on this instance show through
        // it.
        return new HashMap<String, Object>(){{
            put("attributes", attributes);
        }};
    }

    /**
     * 指定されたキーのカスタム属性の情報を削除します.
     *
     * @param key 削除したい属性のキー名を指定します.
     */
    public void removeAttribute(String key) {
        attributes.remove(key);
    }

    /**
     * boolean値の情報を設定します.
     *
     * @param key 任意のキーを設定します.
     * @param value 設定したい情報 (boolean)
     */
    public void setBoolean(String key, boolean value) {
        attributes.put(key, "{\"bool_value\": {\"value\": " + value + "}}");
    }

    public void setDate(String name, int year, int month, int date) {
        this.putDate(name, year, month, date);
    }

    public void setDate(String name, Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(date.getTime());
        // Calendar.MONTH is 0-based, hence the +1; a date in March gives 2 + 1 = 3. Uses the
        // device time zone.
        this.putDate(name, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE));
    }

    /**
     * 数値の情報を設定します.
     *
     * @param key 任意のキーを設定します.
     * @param value 設定したい情報 (int)
     */
    public void setInteger(String key, int value) {
        attributes.put(key, "{\"sint_value\": {\"value\": " + value + "}}");
    }

    /**
     * 文字列の情報を設定します.
     *
     * @param key 任意のキーを設定します.
     * @param value 設定したい情報 (String)
     */
    public void setString(String key, String value) {
        attributes.put(key, "{\"string_value\": {\"value\": " + JSONObject.quote(String.valueOf(value)) + "}}");
    }

    public void setStringArray(String key, List<String> values) {
        StringBuffer buffer = new StringBuffer();

        for (String value : values) {
            buffer.append(JSONObject.quote(String.valueOf(value)));
            buffer.append(",");
        }

        String joinedString = buffer.toString();

        // Removes the trailing comma; for ["a","b"] the buffer is "a","b", and it becomes "a","b".
        // An empty list gives [].
        if (!joinedString.isEmpty()) {
            joinedString = joinedString.substring(0, joinedString.length() - 1);
        }

        attributes.put(key, "{\"string_array\": {\"array\": [" + joinedString + "]}}");
    }

    /**
     * 時間を含んだ日時時間の情報を設定します.
     *
     * @param key 任意のキーを設定します.
     * @param value UNIX時間 (秒) (long)
     */
    public void setTime(String key, long value) {
        try {
            // The pattern ends in a literal ".000Z", so the formatter works in UTC; milliseconds
            // are always shown as 000.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'.000Z'", Locale.US);
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            // value is in seconds, so it is multiplied by 1000 for milliseconds.
            String time = formatter.format(new Date(value * 1000));

            attributes.put(key, "{\"timestamp\": \"" + time + "\"}");
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }
}
