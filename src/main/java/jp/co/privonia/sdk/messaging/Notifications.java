/*
 * Builds and posts status-bar notifications for push payloads in one of three styles chosen from
 * the configured NotificationStyle. NotifierFactory picks the subclass, and BaseNotifier.show
 * builds through a template: title, icon, ticker, tap and delete intents, then subclass text, then
 * an optional thumbnail, then posting under the id the subclass supplied. The id is written into
 * the payload before the tap intent is created, so the payload given to the intent factory already
 * holds it.
 */
package jp.co.privonia.sdk.messaging;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import java.util.List;

class Notifications {

	static class NotifierFactory {
		private Context context;
		private PrivoniaMessaging.Configuration.NotificationStyle style;

		NotifierFactory(Context context, PrivoniaMessaging.Configuration.NotificationStyle style) {
			this.context = context;
			this.style = style;
		}

		BaseNotifier createNotifier() {
			switch (style.getNotificationOption()) {
				case MULTIPLE:
					return new MultipleNotifier(context, style);
				case OVERWRITE:
					return new OverwriteNotifier(context, style);
				case STACK:
					return new StackNotifier(context, style);
				// Any unlisted option falls back to one notification per message, the same as
				// MULTIPLE.
				default:
					return new MultipleNotifier(context, style);
			}
		}
	}

	abstract static class BaseNotifier {

		Context context;
		PrivoniaMessaging.Configuration.NotificationStyle style;

		BaseNotifier(Context context, PrivoniaMessaging.Configuration.NotificationStyle style) {
			this.context = context;
			this.style = style;
		}

		/**
		 * Falls back to the platform's default app icon when the name is empty or the lookup
		 * returns 0, the value meaning no resource was found.
		 */
		private int getIconResource(Context context, String resourceName) {
			if (TextUtils.isEmpty(resourceName)) {
				return android.R.drawable.sym_def_app_icon;
			}

			int resId = ResourceLookup.getIdentifier(context, resourceName, "drawable");
			if (resId == 0) {
				return android.R.drawable.sym_def_app_icon;
			} else {
				return resId;
			}
		}

		protected abstract int getNotificationId();

		protected abstract void fillContent(NotificationCompat.Builder builder, NotificationPayload payload);

		private Notification buildNotification(NotificationPayload payload,boolean isLocalPush) {
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// From API 26 a notification must name an existing channel, so the channel is created
			// here (re-creating an existing channel id does not fail) and its id is set on the
			// builder below.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				final String channel = "majin";
				notificationManager.createNotificationChannel(new NotificationChannel(channel,
						"MAJIN", NotificationManager.IMPORTANCE_DEFAULT));
			}

			NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				builder.setChannelId("majin");
			}

			String title = style.getNotificationTitle();
			builder.setContentTitle(title != null ? title : "タイトル未指定");
			builder.setSmallIcon(getIconResource(context, style.getNotificationIcon()));
			builder.setTicker(payload.body);
			builder.setWhen(System.currentTimeMillis());
			builder.setAutoCancel(true);

			// Assigned here because show later posts under payload.notificationId and the launch
			// intent is built from this same payload.
			payload.notificationId = getNotificationId();

			final PendingIntent contentIntent;

			if(isLocalPush){
				contentIntent = LaunchActionReceiver.newLaunchFromLocalPushPendingIntent(context, payload);
			}else{
				contentIntent = LaunchActionReceiver.newLaunchFromPushPendingIntent(context, payload);
			}

			builder.setContentIntent(contentIntent);

			PendingIntent deleteIntent = LaunchActionReceiver.newCancelPendingIntent(context);
			builder.setDeleteIntent(deleteIntent);

			fillContent(builder, payload);

			// サムネイル URL があればダウンロードしてラージアイコンに設定する
			if (!TextUtils.isEmpty(payload.thumbnailUrl)) {
				ThumbnailDownloader downloader = new ThumbnailDownloader(context);
				Bitmap thumbnail = downloader.downloadThumbnail(payload.thumbnailUrl);
				if (thumbnail != null) {
					builder.setLargeIcon(thumbnail);
				}
			}

			return builder.build();
		}

		void show(NotificationPayload payload,boolean isLocalPush) {
			Notification notification = buildNotification(payload, isLocalPush);
			NotificationManager notificationManager = (NotificationManager)
					context.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.notify(payload.notificationId, notification);
		}
	}

	private static class OverwriteNotifier extends BaseNotifier {

		OverwriteNotifier(Context context, PrivoniaMessaging.Configuration.NotificationStyle style) {
			super(context, style);
		}

		@Override
		protected int getNotificationId() {
			// A fixed id makes each new notification replace the previous one in place.
			return 0;
		}

		@Override
		protected void fillContent(NotificationCompat.Builder builder, NotificationPayload payload) {
			builder.setContentText(payload.body);
		}
	}

	private static class StackNotifier extends BaseNotifier {

		StackNotifier(Context context, PrivoniaMessaging.Configuration.NotificationStyle style) {
			super(context, style);
		}

		@Override
		protected int getNotificationId() {
			// Same fixed id, so each stacked update replaces the earlier notification instead of
			// adding another entry.
			return 0;
		}

		/**
		 * Only a format containing %d is filled with the count, so "%d new" with size 3 gives "3
		 * new"; if formatting throws, as with an extra %s lacking a second argument, the raw
		 * format is shown.
		 */
		private String formatSummary(int size) {
			String format = style.getSummaryForStackedNotifications();
			String summary;
			if (format.contains("%d")) {
				try {
					summary = String.format(format, size);
				} catch (Throwable e) {
					summary = format;
				}
			} else {
				summary = format;
			}

			return summary;
		}

		@Override
		protected void fillContent(NotificationCompat.Builder builder, NotificationPayload payload) {
			// The list is read before the new body is saved, and the body is then appended
			// locally, so it holds earlier bodies plus this one. With one stored body the list
			// reaches 2 and the inbox style is used; with none, plain text is shown.
			List<String> bodies = MessagingPrefs.NotificationStore.getAllNotifications(context);
			MessagingPrefs.NotificationStore.saveNotification(context, payload.body);
			bodies.add(payload.body);
			if (bodies.size() < 2) {
				builder.setContentText(payload.body);
			} else {
				String summary = formatSummary(bodies.size());
				builder.setContentText(summary);

				NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
				inboxStyle.setBigContentTitle(style.getNotificationTitle());
				for (String body : bodies) {
					inboxStyle.addLine(body);
				}
				inboxStyle.setSummaryText(summary);

				builder.setStyle(inboxStyle)
						.setGroupSummary(true)
						.setGroup(context.getPackageName());
			}
		}
	}

	private static class MultipleNotifier extends BaseNotifier {

		MultipleNotifier(Context context, PrivoniaMessaging.Configuration.NotificationStyle style) {
			super(context, style);
		}

		@Override
		protected int getNotificationId() {
			// Each call takes a fresh id from the generator, so messages stay as separate
			// notifications.
			return MessagingPrefs.NotificationIdGenerator.nextNotificationId(context.getApplicationContext());
		}

		@Override
		protected void fillContent(NotificationCompat.Builder builder, NotificationPayload payload) {
			builder.setContentText(payload.body);
		}
	}
}
