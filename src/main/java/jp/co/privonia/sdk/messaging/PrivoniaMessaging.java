/*
 * Public static facade for the messaging SDK. Each static method forwards to MessagingCore inside
 * a try/catch that logs any Throwable and, where a value is expected, returns a fallback instead
 * of throwing. Configuration collects the app ID, flags, Callback and NotificationStyle passed
 * into initialize, which stores the app ID on it before handing it to MessagingCore.
 * NotificationStyle can be written to and read back from its own SharedPreferences file, and
 * NotificationEvent carries a notification's data to the Callback methods.
 */
package jp.co.privonia.sdk.messaging;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

import jp.co.privonia.sdk.internal.PrivoniaInternalLogger;

import org.json.JSONObject;

/**
 * 概要
 * ====
 * PRIVONIA MESSAGING の機能を呼び出すためのクラスです.
 */
public class PrivoniaMessaging {

    /**
     * コールバックを定義したもの.
     * Genieeからのイベントの受け取りに使用する.
     *
     * <pre>
     * {@code
     * new Callback() {
     *    public void onReceiveNotification(...) {
     *       // 通知を受け取った際の処理を表記します.
     *    }
     * }
     * }
     * </pre>
     */
    public interface Callback {
        /**
         * プッシュ通知の登録時に呼び出されます.
         */
        void onRegisterPush();

        /**
         * アプリ登録ユーザーとの紐付きが完了した時に呼び出されます.
         */
        void onRegisterUser();

        /**
         * アプリがプッシュ通知をクリックして起動したときに呼び出されます.
         */
        void onLaunchFromNotification(NotificationEvent event);

        /**
         * プッシュ通知を受け取った時に呼び出されます.
         *
         * @param event {@link NotificationEvent} 通知の内容
         * @param isActive 通知受信時のアプリ起動状態 (バックグラウンドの場合: false フォアグランドの場合: true)
         */
        void onReceiveNotification(NotificationEvent event, boolean isActive);
    }

    /**
     * 通知イベントを渡すためのデータクラス.
     */
    public static class NotificationEvent {
        /**
         * Assigned only in the constructor and never changed afterwards, since the class has no
         * setters.
         */
        private String notificationId;
        private String message;
        private JSONObject extra;
        private boolean remoteNotification;

        /**
         * extra is stored by reference, so later changes to that JSONObject show through getExtra.
         */
        public NotificationEvent(String notificationId, String message, JSONObject extra, boolean isRemoteNotification) {
            this.notificationId = notificationId;
            this.message = message;
            this.extra = extra;
            this.remoteNotification = isRemoteNotification;
        }

        /**
         * 通知に含まれる拡張データを返します.
         *
         * @return 拡張データ
         */
        public JSONObject getExtra() {
            return extra;
        }

        /**
         * 通知に含まれるメッセージを返します.
         *
         * @return 通知メッセージ
         */
        public String getMessage() {
            return message;
        }

        /**
         * 通知のIDを返します.
         *
         * @return 通知ID
         */
        public String getNotificationId() {
            return notificationId;
        }

        /**
         * リモート通知かどうかを返します.
         *
         * @return リモート通知の場合はtrue
         */
        public boolean getRemoteNotification() {
            return remoteNotification;
        }

        @Override
        public String toString() {
            // Builds a debugging string; extra is rendered through JSONObject's own toString, and
            // null fields print as null.
            return "NotificationEvent{" +
                    "notificationId='" + notificationId + '\'' +
                    ", message='" + message + '\'' +
                    ", extra=" + extra +
                    ", isRemoteNotification=" + remoteNotification +
                    '}';
        }
    }

    /**
     * PRIVONIA MESSAGINGをセットアップするための設定が含まれています.
     * {@link PrivoniaMessaging#initialize(Application, String, Configuration)}で使用します.
     */
    public static class Configuration {
        private boolean sandboxModeEnabled;
        private boolean notificationEnabled;

        /**
         * Left null by the constructor; initialize fills it from its appId argument and replaces
         * any value set earlier.
         */
        private String appId;

        /**
         * Null unless setCallback is called; the two-argument initialize passes a Configuration
         * with no callback.
         */
        private Callback callback;

        private NotificationStyle notificationStyle;

        /**
         * Defaults are sandbox off, notifications on, and a NotificationStyle with an empty icon,
         * popups off and the MULTIPLE option.
         */
        public Configuration() {
            sandboxModeEnabled = false;
            notificationEnabled = true;

            notificationStyle = new NotificationStyle();
        }

        /**
         * 通知をクリックして開くActivityの名前を返します.
         *
         * @param context : Context
         * @return 通知をクリックして開くActivityの名前
         */
        public static String getNotificationLaunchActivity(Context context) {
            // Reads through the application context, so any Context reaches the same file; returns
            // an empty string when no activity has been stored.
            Context appContext = context.getApplicationContext();
            final SharedPreferences preferences = appContext.getSharedPreferences("jp.co.privonia.sdk.messaging.configuration", Context.MODE_PRIVATE);

            return preferences.getString("notificationActivityName", "");
        }

        /**
         * 通知をクリックして開くActivityをセットします.
         *
         * @param context : Context
         * @param clazz : Activity class - 通知をクリックした時に開くActivityを指定します.
         */
        public static void setNotificationLaunchActivity(Context context, Class<? extends Activity> clazz) {
            // Stores the class's binary name from getName, the same string
            // getNotificationLaunchActivity returns; the file name and key must match the ones
            // read there.
            String className = clazz.getName();

            Context appContext = context.getApplicationContext();
            final SharedPreferences.Editor editor = appContext
                    .getSharedPreferences("jp.co.privonia.sdk.messaging.configuration", Context.MODE_PRIVATE)
                    .edit();

            editor.putString("notificationActivityName", className);
            // apply updates memory at once and writes to disk in the background, so a read right
            // after this already sees the new name.
            editor.apply();
        }

        /**
         * このGenieeアプリのIDを返します.
         *
         * @return アプリID
         */
        public String getAppId() {
            return appId;
        }

        /**
         * {@link Callback}を返します.
         *
         * @return Callback
         */
        public Callback getCallback() {
            return callback;
        }

        /**
         * Never null after construction unless setNotificationStyle is given null.
         */
        public NotificationStyle getNotificationStyle() {
            return notificationStyle;
        }

        /**
         * プッシュ通知を受け取るか否かを返します.
         *
         * @return 通知を受け取るならtrue
         */
        public boolean isNotificationEnabled() {
            return notificationEnabled;
        }

        /**
         * サンドボックスモードか否かを返します.
         *
         * @return サンドボックスモードならtrue
         */
        public boolean isSandboxModeEnabled() {
            return sandboxModeEnabled;
        }

        /**
         * PRIVONIA MESSAGINGで各アプリにつけられるIDを設定します.
         *
         * @param appId アプリID
         * @return Configuration for chaining
         */
        public Configuration setAppId(String appId) {
            // The setters return this so calls can be chained, for example new
            // Configuration().setSandboxModeEnabled(true).setNotificationEnabled(false).
            this.appId = appId;

            return this;
        }

        /**
         * {@link Callback}をセットします.
         *
         * @param callback 設定するCallback
         */
        public void setCallback(Callback callback) {
            this.callback = callback;
        }


        /**
         * プッシュ通知の受信設定.
         *
         * @param enable : 受信する場合は`true`,受信しない場合は`false`を指定します.
         * @return Configuration for chaining
         */
        public Configuration setNotificationEnabled(boolean enable) {
            notificationEnabled = enable;

            return this;
        }


        public Configuration setNotificationStyle(NotificationStyle style) {
            // Stores the reference rather than a copy, so later changes to that style object are
            // seen through this configuration.
            this.notificationStyle = style;

            return this;
        }

        /**
         * サンドボックスモードを設定します.
         *
         * @param enable : サンドボックスモードにする場合は`true`,しない場合は`false`を指定します.
         * @return Configuration for chaining
         */
        public Configuration setSandboxModeEnabled(boolean enable) {
            sandboxModeEnabled = enable;

            return this;
        }

        /**
         * Constants are declared in the order fromInteger uses, so each ordinal equals its number
         * 0 to 3.
         */
        public enum NotificationOption {
            NONE, MULTIPLE, OVERWRITE, STACK;

            /**
             * Any number outside 0 to 3 falls back to NONE, which differs from the MULTIPLE
             * default of a new NotificationStyle.
             */
            public static NotificationOption fromInteger(int i) {
                switch (i) {
                    case 0:
                        return NONE;
                    case 1:
                        return MULTIPLE;
                    case 2:
                        return OVERWRITE;
                    case 3:
                        return STACK;
                    default:
                        return NONE;
                }
            }
        }

        public static class NotificationStyle {
            /**
             * The constructor sets the icon, popup flag and option; the title and stacked summary
             * stay null until set.
             */
            private String notificationIcon;
            private String notificationTitle;
            private boolean notificationPopupEnabled;
            private NotificationOption notificationOption;
            private String summaryForStackedNotifications;

            public NotificationStyle() {
                notificationIcon = "";
                notificationPopupEnabled = false;
                notificationOption = NotificationOption.MULTIPLE;
            }

            /**
             * Rebuilds a style from the file written by saveToPreferences, so the file name and
             * keys must match between the two. Missing entries fall back to a null title, an empty
             * icon, popups off, MULTIPLE and an empty summary, so a never-saved style differs from
             * a new one only in its summary being empty rather than null.
             */
            static NotificationStyle loadFromPreferences(Context context) {
                final SharedPreferences preferences = context
                        .getApplicationContext()
                        .getSharedPreferences("jp.co.privonia.sdk.messaging.configuration.notificationStyle", Context.MODE_PRIVATE);

                NotificationStyle style = new NotificationStyle();

                style.setNotificationTitle(preferences.getString("notificationTitle", null));
                style.setNotificationIcon(preferences.getString("notificationIcon", ""));
                style.setNotificationPopupEnabled(preferences.getBoolean("notificationPopupEnabled", false));

                String notificationOptionString = preferences.getString(
                        "notificationOption", NotificationOption.MULTIPLE.toString());
                NotificationOption notificationOption = NotificationOption.MULTIPLE;
                try {
                    // The option is stored by enum name; valueOf accepts only an exact name such
                    // as STACK, and any other text throws IllegalArgumentException, which is
                    // logged and leaves MULTIPLE.
                    notificationOption = NotificationOption.valueOf(notificationOptionString);
                } catch (final IllegalArgumentException e) {
                    PrivoniaInternalLogger.logException(e);
                }

                style.setNotificationOption(notificationOption);
                style.setSummaryForStackedNotifications(
                        preferences.getString("summaryForStackedNotifications", "")
                );

                return style;
            }

            /**
             * Writes all five fields to the file loadFromPreferences reads; the option goes in as
             * its enum name.
             */
            void saveToPreferences(Context context) {
                final SharedPreferences.Editor editor = context
                        .getApplicationContext()
                        .getSharedPreferences("jp.co.privonia.sdk.messaging.configuration.notificationStyle", Context.MODE_PRIVATE)
                        .edit();

                editor.putString("notificationTitle", getNotificationTitle());
                editor.putString("notificationIcon", getNotificationIcon());
                editor.putBoolean("notificationPopupEnabled", isNotificationPopupEnabled());
                editor.putString("notificationOption", getNotificationOption().toString());
                editor.putString("summaryForStackedNotifications", getSummaryForStackedNotifications());

                editor.apply();
            }

            public String getNotificationIcon() {
                return notificationIcon;
            }

            public NotificationOption getNotificationOption() {
                return notificationOption;
            }

            public String getNotificationTitle() {
                return notificationTitle;
            }

            public String getSummaryForStackedNotifications() {
                return summaryForStackedNotifications;
            }

            /**
             * 通知表示時に通知のポップアップを表示するかの設定.
             *
             * @return ポップアップを表示する場合は`true`, 表示しない場合は`false`
             */
            public boolean isNotificationPopupEnabled() {
                return notificationPopupEnabled;
            }

            /**
             * プッシュ通知のアイコンに使用する画像を指定します.
             *
             * @param icon 画像のエントリー名を指定します.
             * @return NotificationStyle
             */
            public NotificationStyle setNotificationIcon(String icon) {
                notificationIcon = icon;

                return this;
            }

            public NotificationStyle setNotificationOption(NotificationOption option) {
                notificationOption = option;

                return this;
            }

            /**
             * 通知表示時に通知のポップアップを表示するかの設定.
             *
             * @param enable ポップアップを表示する場合は`true`, 表示しない場合は`false`
             * @return NotificationStyle
             */
            public NotificationStyle setNotificationPopupEnabled(boolean enable) {
                notificationPopupEnabled = enable;

                return this;
            }

            /**
             * プッシュ通知のタイトルを指定します.
             *
             * @param title 通知に表示されるタイトルを設定します.
             * @return NotificationStyle
             */
            public NotificationStyle setNotificationTitle(String title) {
                notificationTitle = title;

                return this;
            }

            public NotificationStyle setSummaryForStackedNotifications(String summary) {
                summaryForStackedNotifications = summary;

                return this;
            }
        }
    }

    /**
     * スケジュール済みのローカル通知をキャンセルします.
     *
     * @param context : Context
     * @param notificationId : キャンセルしたい通知のID
     */
    public static void cancelLocalNotification(Context context, final String notificationId) {
        // Failures are logged through ErrorLogger and not rethrown, so callers get no sign that
        // cancelling failed.
        try {
            MessagingCore.cancelLocalNotification(context, notificationId);
        } catch (final Throwable e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * RegistrationIdを返します.
     *
     * @return RegistrationID (取得に失敗した場合は空文字)
     */
    public static String getRegistrationId() {
        try {
            return MessagingCore.getViewerId();
        } catch (final Throwable e) {
            ErrorLogger.log(e);
            return "";
        }
    }

    /**
     * 他アプリ上へのオーバーレイ表示の許可の状態を返します.
     *
     * @param activity : このメソッド呼び出し時に使用しているActivity
     * @return 許可ステータス (許可されている状態の場合: `true`,  許可されていない場合: `false`)
     */
    public static boolean hasOverlayPermission(Activity activity) {
        // On failure this reports true, the same result as when the permission is granted.
        try {
            return MessagingCore.canDrawOverlays(activity);
        } catch (final Throwable e) {
            ErrorLogger.log(e);
            return true;
        }
    }

    /**
     * Genieeの初期化メソッド
     *
     * デフォルトの設定で初期化を行います.
     *
     * @param application : Application (this)
     * @param appId       : このアプリのApplication ID
     */
    public static void initialize(Application application, String appId) {
        try {
            // The three-argument initialize already catches everything itself, so this catch only
            // guards creating the Configuration and making the call.
            initialize(application, appId, new Configuration());
        } catch (final Throwable e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Genieeの初期化メソッド
     *
     * 指定された設定で初期化を行います.
     *
     * @param application : Application (this)
     * @param appId : このアプリのApplication ID
     * @param configuration : 各種設定
     *
     */
    public static void initialize(Application application, String appId, Configuration configuration) {
        try {
            // Runs before the other steps, so ErrorLogger already has the application when a
            // failure in them is logged in the catch below.
            ErrorLogger.setApplication(application);

            // Overwrites any app ID already on the configuration, so the argument always wins; the
            // caller's configuration object is changed in place.
            configuration.setAppId(appId);
            MessagingCore.initialize(application, configuration);
        } catch (final Throwable e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * プッシュ通知を受け取るかどうかの状態を返します.
     *
     * @return 通知を受け取る設定となっている場合は`true`,通知を受け取る設定となっていない場合は`false`
     */
    public static boolean isNotificationsEnabled() {
        // Returns false when MessagingCore fails, the same result as when notifications are off.
        try {
            return MessagingCore.isNotificationEnabled();
        } catch (final Throwable e) {
            ErrorLogger.log(e);
            return false;
        }
    }

    /**
     * 他アプリ上への描画許可をユーザーに対して要求します.
     *
     * @param activity : このメソッド呼び出し時に使用しているActivity
     * @param description : 許可要求する際に「なぜこのパーミッションを求めるか」をユーザーに提示するか否か. (提示 -> `true`, 提示しない -> `false`)
     */
    public static void requestOverlayPermission(Activity activity, boolean description) {
        try {
            // The description flag is passed through unchanged; on failure nothing is requested
            // and the error is only logged.
            MessagingCore.requestOverlayPermission(activity, description);
        } catch (final Throwable e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * ローカル通知を指定時間にスケジューリングします.
     *
     * @param context : Context
     * @param message : 通知したい内容
     * @param date : 通知したい時間
     * @param notificationId : 通知のID
     */
    public static void scheduleLocalNotification(Context context, final String message, final Date date, final String notificationId) {
        try {
            // date is passed as given; the Unity bridge builds it from seconds multiplied by 1000.
            MessagingCore.scheduleLocalNotification(context, message, date, notificationId);
        } catch (final Throwable e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * カスタム属性を送信します.
     *
     * @param attributes カスタム属性インスタンス {@link CustomAttribute}
     */
    public static void sendCustom(CustomAttribute attributes) {
        // sendCustom and sendPageView log through PrivoniaInternalLogger rather than ErrorLogger,
        // unlike the other methods here.
        try {
            MessagingCore.sendCustomAttribute(attributes);
        } catch (final Throwable e) {
            PrivoniaInternalLogger.logException(e);
        }
    }

    /**
     * ページの読み込み情報を送信します.
     *
     * @param pageUrl ページ名
     */
    public static void sendPageView(String pageUrl) {
        try {
            // pageUrl is the screen name from the Unity bridge's sendPageView and is forwarded as
            // is.
            MessagingCore.trackPageView(pageUrl);
        } catch (final Throwable e) {
            PrivoniaInternalLogger.logException(e);
        }
    }

    /**
     * プッシュ通知受信の設定を切り替えます.
     *
     * @param enable :　通知を受け取る場合は`true`,受け取らない場合は`false`を指定します.
     */
    public static void setNotificationsEnabled(boolean enable) {
        try {
            // Changes only the runtime setting in MessagingCore; a Configuration's
            // notificationEnabled flag is separate and not updated here.
            MessagingCore.setNotificationEnabled(enable);
        } catch (final Throwable e) {
            ErrorLogger.log(e);
        }
    }
}
