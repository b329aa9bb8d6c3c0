/*
 * Asks the server for registration state through RegistrationUtil.Registrar and syncs the local
 * user store with the reply. refresh runs the check on the caller's thread, and callbacks are
 * posted to the main thread.
 */
package jp.co.privonia.sdk.messaging;

import android.text.TextUtils;

import org.json.JSONObject;

class RegistrationChecker {

	private void checkRegistration() {
		RegistrationUtil.Registrar registrar = new RegistrationUtil.Registrar();
		JSONObject responseObject = registrar.requestRegistration();
		if (responseObject == null) {
			return;
		}

		try {
			// A missing or non-numeric is_success throws a JSONException, which is caught below
			// and logged, leaving the store unchanged.
			boolean isSuccess = responseObject.getInt("is_success") == 1;
			if (!isSuccess) {
				return;
			}

			UserStore store = MessagingCore.getViewerInfo();

			if (responseObject.has("params")) {
				JSONObject params = responseObject.getJSONObject("params");
				if (params == null) {
					return;
				}

				String viewerId = params.getString("vid");

				// The user callback fires only when the returned vid differs from the stored one.
				if (!store.getViewerId().equals(viewerId)) {
					store.setViewerId(viewerId);
					notifyRegisterUser();
				}
			}

			if (!store.isPushRegistered()) {
				String token = store.getPushToken();
				// With no push token the method returns before the device info update and leaves
				// push unmarked, so a later refresh tries again.
				if (TextUtils.isEmpty(token)) {
					return;
				}
				store.setPushRegistered(true);
				notifyRegisterPush();
			}


			DeviceInfo deviceInfo = MessagingCore.getDeviceInfo();
			deviceInfo.update();
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	private void notifyRegisterUser() {
		MainThread.post(new Runnable() {

			@Override
			public void run() {
				PrivoniaMessaging.Callback callback = MessagingCore.getCallback();
				if (callback != null) {
					callback.onRegisterUser();
				}
			}
		});
	}

	private void notifyRegisterPush() {
		MainThread.post(new Runnable() {

			@Override
			public void run() {
				PrivoniaMessaging.Callback callback = MessagingCore.getCallback();
				if (callback != null) {
					callback.onRegisterPush();
				}
			}
		});
	}

	public void refresh() {
		checkRegistration();
	}
}
