/*
 * Connects the public account calls to the network API and the app's notification center.
 * userProfile and changePlatformAvatar turn asynchronous request results into listener calls or
 * Handler messages. setOnRegisterListener installs one static RegisterObserver that queues users
 * from register notifications. The observer saves the queue to shared preferences on activity
 * pause and reads it back on resume. When a window-closed or dispatch notification arrives, it
 * hands the queue to the Handler in reverse order of arrival.
 */
package com.elmetia.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.notification.NotificationData;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.Persistence;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.account.api.AccountApi;
import com.elmetia.activity.GetPhotoActivity;
import com.elmetia.activity.ImagePickListener;
import com.elmetia.activity.ImagePickerHolder;
import com.elmetia.analytics.Analytics;
import com.elmetia.core.ElmeTiaCore;
import com.elmetia.login.KTLoginManager;
import com.elmetia.forum.User;
import com.elmetia.open.KTAccountManager;
import com.elmetia.open.KTError;
import com.elmetia.open.KTUser;
import com.elmetia.tools.ToolUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;

public class KTAccountManagerInternal {
	/**
	 * The single observer currently subscribed, or null; only setOnRegisterListener replaces or
	 * clears it.
	 */
	private static RegisterObserver registerObserver;

	public static void userProfile(final String userId,
			final KTAccountManager.OnGetUserInfoListener listener) {
		Analytics.logUsage(ElmeTiaCore.getContext());
		// getUserProfile sets User as the success class, which is why the success branch casts
		// userInfo to User. With a null listener the request still runs and its result is dropped.
		AccountApi.getUserProfile(userId, new KTNetRequestListener() {
			@Override
			public void onNetRequestComplete(KTNetRequest request,
					boolean success, Object userInfo, Object errorInfo) {
				if (listener != null) {
					if (success) {
						User user = (User) userInfo;
						KTUser ktUser = user.toKTUser();
						listener.onGetUserInfoResult(success, userId, ktUser,
								null);
					} else {
						listener.onGetUserInfoResult(success, userId, null,
								(KTError) errorInfo);
					}
				}
			}
		});
	}

	public static void changePlatformAvatar(final Handler handler) {
		// The core context is cast to Activity because startActivity below needs one. Every
		// failure reaches the Handler as what 0, arg1 0, with a KTError in obj; success is what 0,
		// arg1 1, with a null obj.
		final Activity activity = (Activity) ElmeTiaCore.getContext();
		if (activity == null) {
			if (handler != null) {
				String errorMessage = "Context not set";
				KTError error = new KTError(errorMessage, errorMessage,
						errorMessage);
				error.code = 11103;
				Message msg = handler.obtainMessage(0, 0, 0, error);
				msg.sendToTarget();
			}
			return;
		}
		if (!KTLoginManager.isLoggedIn()) {
			if (handler != null) {
				String errorMessage = "Need Login";
				KTError error = new KTError(errorMessage, errorMessage,
						errorMessage);
				error.code = 11101;
				Message msg = handler.obtainMessage(0, 0, 0, error);
				msg.sendToTarget();
			}
			return;
		}
		Intent intent = new Intent();
		intent.setClass(activity, GetPhotoActivity.class);
		intent.putExtra("need_crop", true);
		// The pick result comes back through a static holder, not through the Intent. It must
		// therefore be set before startActivity, and a second call replaces the first call's
		// callback.
		ImagePickerHolder.listener = new ImagePickListener() {

			@Override
			public void onImageSelected(Bitmap responseBitmap, Uri uri) {
				// A null bitmap is treated as cancellation, and its KTError is sent without
				// setting a code.
				if (responseBitmap != null) {
					User um = KTLoginManager.getLoginUser();
					byte[] imgBytes = BitmapUtil.bitmapToJpeg(responseBitmap);
					// The cropped image goes as JPEG bytes along with the logged-in user's current
					// fields. The password is null, so modifyProfile leaves the password key out.
					AccountApi.modifyProfile(um, null, imgBytes,
							new KTNetRequestListener() {
								@Override
								public void onNetRequestComplete(
										KTNetRequest request, boolean success,
										Object respObj, Object error) {
									if (success) {
										User user = (User) respObj;
										// The avatar URL from the response is applied before the
										// login user is saved, so the persisted copy holds the new
										// URL.
										KTLoginManager
												.updateAvatarUrl(user.headUrl);
										KTLoginManager
												.saveCurrentLoginUser(activity);
										if (handler != null) {
											Message msg = handler
													.obtainMessage(0, 1, 0,
															null);
											msg.sendToTarget();
										}
									} else {
										if (handler != null) {
											Message msg = handler
													.obtainMessage(0, 0, 0,
															error);
											msg.sendToTarget();
										}
									}
								}
							});
				} else {
					if (handler != null) {
						String errorMessage = "User Cancelled";
						KTError error = new KTError(errorMessage, errorMessage,
								errorMessage);
						Message msg = handler.obtainMessage(0, 0, 0, error);
						msg.sendToTarget();
					}
				}
			}
		};
		activity.startActivity(intent);
	}

	/**
	 * Collects newly registered users between dispatches and delivers them to one Handler. It
	 * keeps the list in memory and in preferences across activity pause and resume.
	 */
	static class RegisterObserver implements Observer {
		private Handler handler;
		/**
		 * Read and written under this object's lock, since both notification callbacks and
		 * setOnRegisterListener reach it.
		 */
		private ArrayList<User> pendingUsers = new ArrayList<User>();

		public RegisterObserver(Handler h) {
			handler = h;
		}

		/**
		 * An empty queue leaves any stored value untouched. If toJson throws partway, the entries
		 * converted so far are still written and the whole queue is cleared.
		 */
		private synchronized void savePendingUsers() {
			// have no pending users
			if (pendingUsers.isEmpty())
				return;

			Context context = ElmeTiaCore.getContext();
			if (context == null)
				return;

			SharedPreferences.Editor editor = Persistence.getEditor(context);
			JSONArray jsonArray = new JSONArray();

			try {
				for (User model : pendingUsers) {
					jsonArray.put(model.toJson());
				}
			} catch (Exception e) {
				KTLog.d(getClass().getSimpleName(), "", e);
			}

			editor.putString("kt_new_registered_users", jsonArray.toString());
			Persistence.commitAsync(editor);
			pendingUsers.clear();
		}

		/**
		 * Removes the key after reading, so a saved queue is restored only once. Restored users
		 * are appended after any already queued, and entries parsed before a failure are kept.
		 */
		private synchronized void loadPendingUsers() {
			Context context = ElmeTiaCore.getContext();
			if (context == null)
				return;

			SharedPreferences sp = Persistence.getPreferences(context);
			String jsonText = sp.getString("kt_new_registered_users", null);

			if (TextUtils.isEmpty(jsonText))
				return;

			try {
				JSONArray jsonArray = new JSONArray(jsonText);

				int len = jsonArray.length();
				for (int i = 0; i < len; ++i) {
					User model = new User();
					model.fromJSON(jsonArray.getJSONObject(i), null);
					pendingUsers.add(model);
				}
			} catch (Exception e) {
				KTLog.d(getClass().getSimpleName(), "", e);
			}

			SharedPreferences.Editor editor = Persistence.getEditor(context);
			editor.remove("kt_new_registered_users");
			Persistence.commitAsync(editor);
		}

		/**
		 * Sends what 0 with an ArrayList of KTUser in obj, then empties the queue; an empty queue
		 * sends nothing.
		 */
		private synchronized void notifyPendingUsers() {
			if (pendingUsers.isEmpty())
				return;

			ArrayList<KTUser> ktUsers = new ArrayList<KTUser>();

			for (User model : pendingUsers) {
				if (model.isCurrentUser()) {
					// An entry for the logged-in user loads its latest status, stored under its user
					// id, before conversion.
					model.loadNewStatus(ElmeTiaCore.getContext());
				}
				ktUsers.add(model.toKTUser());
			}

			// Example: users A then B queued are delivered as [B, A].
			Collections.reverse(ktUsers);
			pendingUsers.clear();
			handler.obtainMessage(0, ktUsers).sendToTarget();
		}

		@Override
		public void update(Observable observable, Object data) {
			NotificationData notification = (NotificationData) data;
			// Pause and resume move the queue out to preferences and back in, so queued users
			// survive the process stopping in between.
			if (notification.matchesName("elmetia.notification.core.activity.pause")) {
				savePendingUsers();
			} else if (notification
					.matchesName("elmetia.notification.core.activity.resume")) {
				loadPendingUsers();
			} else if (notification
					.matchesName("elmetia.notification.account.register")) {
				User user = (User) notification.payload;
				synchronized (this) {
					pendingUsers.add(user);
				}
			} else if (notification
					.matchesName("com.elmetia.windows.closed")
					|| notification
					.matchesName("elmetia.notification.dispatch.account.register")) {
				notifyPendingUsers();
			}
		}

	}

	/**
	 * Returns silently if the signature check fails. A null handler unsubscribes; otherwise the
	 * old observer is dropped along with any users it held only in memory.
	 */
	public static final void setOnRegisterListener(String sign, Handler handler) {
		if (!ToolUtils.verifySignature(sign))
			return;

		if (handler == null) {
			if (registerObserver != null) {
				NotificationCenter.removeObserver(registerObserver);
				registerObserver = null;
			}
		} else {
			if (registerObserver != null)
				NotificationCenter.removeObserver(registerObserver);
			registerObserver = new RegisterObserver(handler);
			// Loading happens before subscribing, so users saved on an earlier pause are queued
			// first.
			registerObserver.loadPendingUsers();

			NotificationCenter.addObserver(registerObserver,
					"elmetia.notification.account.register");
			NotificationCenter.addObserver(registerObserver,
					"com.elmetia.windows.closed");
			NotificationCenter.addObserver(registerObserver,
					"elmetia.notification.core.activity.pause");
			NotificationCenter.addObserver(registerObserver,
					"elmetia.notification.core.activity.resume");
			NotificationCenter.addObserver(registerObserver,
					"elmetia.notification.dispatch.account.register");
		}
	}
}
