/*
 * Shows a full-screen overlay popup for a push payload, waking the screen and, below API 21,
 * disabling the keyguard while it is up. show takes the locks and optionally downloads a thumbnail
 * on a new thread, then inflates and adds the view on the main thread. The views list tracks every
 * added overlay so the buttons and dismiss can remove them, and each of those removal paths also
 * calls releaseLocks. The positive button forwards the payload as a local broadcast to a
 * LaunchActionReceiver registered on first use.
 */
package jp.co.privonia.sdk.messaging;

import android.app.KeyguardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

class PopupNotifier {
	private List<View> views = new ArrayList<View>();
	private Context context;
	private WindowManager windowManager;
	private KeyguardManager keyguardManager;
	private KeyguardManager.KeyguardLock keyguardLock;
	private PowerManager powerManager;
	private PowerManager.WakeLock wakeLock;
	private PrivoniaMessaging.Configuration.NotificationStyle style;
	private WindowManager.LayoutParams layoutParams;
	private LaunchActionReceiver launchReceiver;

	PopupNotifier(Context context) {
		this.context = context;
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		style = PrivoniaMessaging.Configuration.NotificationStyle.loadFromPreferences(this.context.getApplicationContext());

		// From API 26 overlays use TYPE_APPLICATION_OVERLAY, since apps can no longer add
		// TYPE_SYSTEM_ALERT windows there; both types need the overlay permission.
		int layoutType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
				WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY:
				WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;

		// Full-screen translucent params are shared by every popup; the flags let the window
		// appear over the lock screen and dismiss the keyguard.
		layoutParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT,
				layoutType,
				WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
						| WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
						| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
				PixelFormat.TRANSLUCENT
		);
	}

	private void addPopupView(View v) {
		windowManager.addView(v, layoutParams);
		views.add(v);
	}

	private int getIconResourceId() {
		String resourceName = style.getNotificationIcon();
		if (TextUtils.isEmpty(resourceName)) {
			return 0;
		}
		return ResourceLookup.getIdentifier(context, resourceName, "drawable");
	}

	/**
	 * Only a tracked view is removed, so a second tap on the same close button does not call
	 * removeView on a view already gone.
	 */
	private void removePopupView(View v) {
		if (views.contains(v)) {
			windowManager.removeView(v);
			views.remove(v);
		}
	}

	private void removeAllPopups() {
		// The iterator's own remove lets the list shrink during the loop without a
		// ConcurrentModificationException.
		for (Iterator<View> iterator = views.iterator(); iterator.hasNext(); ) {
			View view = iterator.next();
			if (view != null) {
				windowManager.removeView(view);
				iterator.remove();
			}
		}
	}

	private void acquireLocks() {
		acquireWakeLock();
		// The keyguard is disabled only below API 21; from 21, show returns early on the lock
		// screen instead.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			disableKeyguard();
		}
	}


	private void releaseLocks() {
		releaseWakeLock();
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			reenableKeyguard();
		}
	}

	/**
	 * The lock taken for an earlier popup is released before the field is replaced, so none is
	 * left held without a reference.
	 */
	private void acquireWakeLock() {
		releaseWakeLock();
		wakeLock = powerManager.newWakeLock(
				PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
						| PowerManager.ON_AFTER_RELEASE,
				"jp_co_privonia_messaging_sdk");
		wakeLock.acquire();

		// タイマーとタスクは生成されるがスケジュールされない
		new Timer();
		new TimerTask() {

			@Override
			public void run() {
				releaseWakeLock();
			}
		};
	}

	@SuppressWarnings("deprecation")
	private void disableKeyguard() {
		// Any earlier lock is re-enabled first, so only the newest KeyguardLock holds the keyguard
		// disabled.
		reenableKeyguard();
		keyguardLock = keyguardManager.newKeyguardLock("jp_co_privonia_messaging_sdk");
		keyguardLock.disableKeyguard();
	}

	private void releaseWakeLock() {
		// isHeld guards against a second release, which would throw because wake locks are
		// reference counted by default.
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
	}

	private void reenableKeyguard() {
		if (keyguardLock != null) {
			keyguardLock.reenableKeyguard();
		}
	}

	public void dismiss() {
		releaseLocks();
		removeAllPopups();
	}

	void show(final NotificationPayload payload,final boolean isLocalPush) {
		// Locking and the thumbnail download run on a new thread, while view work is posted back
		// to the main thread, where windows and views must be handled.
		Thread thread = new Thread(new PendingAction() {

			@Override
			public void execute() {
				acquireLocks();

				final boolean inKeyguardRestrictedInputMode = keyguardManager.inKeyguardRestrictedInputMode();
				// From API 21 a locked screen ends the attempt and the locks just taken are
				// released; below 21 the popup is still shown, with a black background.
				final boolean lockScreenPopup = inKeyguardRestrictedInputMode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
				if (lockScreenPopup) {
					// api21 以降ではロック画面上にポップアップを表示しない
					releaseLocks();
					return;
				}

				final Bitmap thumbnail;

				String thumbnailUrl = payload.thumbnailUrl;
				if (!TextUtils.isEmpty(thumbnailUrl)) {
					ThumbnailDownloader downloader = new ThumbnailDownloader(context);
					thumbnail = downloader.downloadThumbnail(thumbnailUrl);
				} else {
					thumbnail = null;
				}

				MainThread.post(new PendingAction() {

					@Override
					public void execute() {
						final View view = ResourceLookup.inflateLayout(context, "jp_co_privonia_messaging_sdk_notification_popup");

						ImageView icon = (ImageView) ResourceLookup.findView(context, view,
								"jp_co_privonia_messaging_sdk_notification_popup_icon");

						// The icon is set only when the configured name resolves, otherwise the
						// layout's own image stays; a thumbnail, set afterwards, overrides either.
						if(getIconResourceId() != 0){
							icon.setImageResource(getIconResourceId());
						}

						if (thumbnail != null) {
							icon.setImageBitmap(thumbnail);
						}

						if (inKeyguardRestrictedInputMode) {
							view.setBackgroundColor(Color.BLACK);
						}

						TextView name = (TextView) ResourceLookup
								.findView(context, view, "jp_co_privonia_messaging_sdk_notification_popup_name");

						String title = style.getNotificationTitle();
						name.setText(title != null ? title : "タイトル未指定");

						TextView text = (TextView) ResourceLookup
								.findView(context, view, "jp_co_privonia_messaging_sdk_notification_popup_text");

						text.setText(payload.body != null ? payload.body : "");


						Button positive = (Button) ResourceLookup
								.findView(context, view, "jp_co_privonia_messaging_sdk_popup_button_positive");
						positive.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// Accepting removes every popup on screen, not only this one.
								releaseLocks();
								removeAllPopups();
                                
								LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context.getApplicationContext());

								// A receiver is registered on the first tap before sending, so that
								// the broadcast has one listener, and each later tap is handled once.
								if (launchReceiver == null) {
									launchReceiver = new LaunchActionReceiver();
									broadcastManager.registerReceiver(
											launchReceiver,
											LaunchActionReceiver.newFilter());
								}

								if (isLocalPush){
									broadcastManager.sendBroadcast(LaunchActionReceiver.newLaunchFromLocalPushIntent(context,payload));
								}else {
									broadcastManager.sendBroadcast(LaunchActionReceiver.newLaunchFromPushIntent(context,payload));
								}
							}
						});

						Button negative = (Button) ResourceLookup
								.findView(context, view, "jp_co_privonia_messaging_sdk_popup_button_negative");
						// The popup's root view is stored as the button's tag so the listener
						// removes exactly the popup it belongs to, even with several on screen.
						negative.setTag(view);
						negative.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								View view = (View) v.getTag();
								releaseLocks();
								removePopupView(view);
							}
						});

						addPopupView(view);
					}
				});
			}
		});

		thread.start();
	}
}
