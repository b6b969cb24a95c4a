/*
 * Connects native code to the ElmeTia, KTLeaderboard, KTFriendship and KTAccountManager Java APIs.
 * It loads four native libraries, forwards calls straight to those APIs, and registers listeners
 * that route each result back by one of two paths. Every listener reads the static
 * sIsPlatformUnity flag at the moment it fires. When the flag is set, it builds a JSON string
 * tagged with an integer "what" code and hands it to Unity's UnitySendMessage through reflection.
 * Otherwise it posts a call to one of the four native dispatchEvent2C4 methods through
 * Tools.runOnGLThread. The flag is written only by setOwnerActivity or getIsPlatformUnity, so
 * until one of them runs, every result takes the native path.
 */
package com.elmetia.open;

import android.app.Activity;
import android.text.TextUtils;

import com.lanvotec.util.KTLog;
import com.elmetia.core.CommunityController;
import com.elmetia.core.EventMessage;
import com.elmetia.core.ElmeTiaCore;
import com.elmetia.tools.Tools;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every field and method is static, so one process-wide owner and platform flag serve all callers.
 * Each listener registered here keeps the callbackObj and callbackMethod strings it was given at
 * registration and uses them for every later event.
 */
public class LanvotecAdapter{
	static { 
		// Runs once, when the class is first initialised, so the native dispatch methods below can
		// bind to symbols in these libraries. If System.loadLibrary cannot find one, it throws
		// UnsatisfiedLinkError, and that error escapes from whichever first use of the class
		// triggered initialisation.
		System.loadLibrary("ElmeTia");
		System.loadLibrary("KTAccountmanager");
		System.loadLibrary("KTFriendship");
		System.loadLibrary("KTLeaderboard");
	}

	private static final String TAG = "LanvotecAdapter";
	/**
	 * Codes 0 to 5 tag ElmeTia events. Each value goes into the "what" key of a Unity payload or
	 * into the first argument of dispatchEvent2C4ElmeTia, so changing a number changes what both
	 * receivers see. DidAppear and DidDisappear are set on an EventMessage instead of a JSON key.
	 */
	private static final int DidAppear = 0;
	private static final int DidDisappear = 1;
	private static final int DidDispatchReward = 2;
	private static final int ShouldShowTip = 3;
	private static final int AvailabilityChanged = 4;
	private static final int DeepLink = 5;
	
	/**
	 * Codes in the 100 range tag KTAccountManager results. They go to Unity as "what" or to
	 * dispatchEvent2C4KTAccountmanager as the first argument.
	 */
	private static final int LoginStatusChanged = 100;
	private static final int UserProfile = 101;
	private static final int LoginViewLogin = 102;
	private static final int LoginWithGame = 103;
	private static final int SetNickName = 104;
	
	/**
	 * Codes in the 200 range tag KTFriendship results. They are used as "what" in Unity payloads
	 * and as the first argument of dispatchEvent2C4KTFriendship.
	 */
	private static final int FriendList = 200;
	private static final int AddFriends = 201;
	
	/**
	 * Codes in the 300 range tag KTLeaderboard results. Both gameLeaderboard and globalLeaderboard
	 * use 301, so receivers see those two requests under the same code and can tell them apart
	 * only by callback target or requestInfo.
	 */
	private static final int ReqFriendsLeaderboard = 300;
	private static final int ReqGlobalLeaderboard = 301;
	private static final int ReportScore = 302;
	private static final int ReqLastFriendsLeaderboard = 303;
	private static final int ReqLastGlobalLeaderboard = 304;
	
	/**
	 * Replaces the request's own code in every Unity failure payload, whose params hold the
	 * KTError code and description. Native failure calls keep the request's own code and pass the
	 * KTError as a separate argument instead.
	 */
	private static final int Error = 1000;

	/**
	 * Holds the activity last passed to setOwnerActivity, null included. The Unity check in that
	 * method compares the argument directly, not this field.
	 */
	private static Activity sOwner = null;

	/**
	 * Native receiver for ElmeTia events. what is a code from 0 to 5. The boolean carries the flag
	 * for ShouldShowTip and AvailabilityChanged and is false otherwise. object is the reward list,
	 * the deep-link string, or null. No caller here uses the return value.
	 */
	public static native Object dispatchEvent2C4ElmeTia(int what, boolean isSuccess, Object object);
	
	/**
	 * Native receiver for leaderboard results. object is the KTLeaderboardPaginator for a
	 * successful page request and the leaderboardId string otherwise, which covers page failures
	 * and both ReportScore outcomes. score is zero except for ReportScore, and error is null on
	 * success.
	 */
	public static native Object dispatchEvent2C4KTLeaderboard(int what, boolean isSuccess, Object object,long score,KTError error);
	
	/**
	 * Native receiver for friendship results. AddFriends sends the success count as a decimal
	 * string, with "0" on failure. FriendList sends the user list on success and null on failure.
	 * error is null on success.
	 */
	public static native Object dispatchEvent2C4KTFriendship(int what, boolean isSuccess, Object object, KTError error);
	
	/**
	 * Native receiver for account results. object is a KTUser on success. On failure it is null
	 * for LoginViewLogin and otherwise the user id, nickname or game user id the request
	 * concerned. LoginStatusChanged always passes true and the user, without the isLoggedIn flag.
	 */
	public static native Object dispatchEvent2C4KTAccountmanager(int what, boolean isSuccess, Object object, KTError error);
	
	/**
	 * Reads the public static UnityPlayer.currentActivity by reflection, so this class loads and
	 * runs without Unity classes present. Returns null when the class or field cannot be found or
	 * the read throws.
	 */
	private static Object getUnityActivity(){
		try{
			Class<?> unityClass = Class.forName("com.unity3d.player.UnityPlayer");
			if (unityClass != null){
				Field currentActivityField = unityClass.getField("currentActivity");
				// get(null) works because currentActivity is a static field. The value read may
				// itself be null, and setOwnerActivity then treats the platform as not Unity.
				Object unityActivity = currentActivityField.get(null);
				return unityActivity;
			}
		}catch (Exception e) {
			//Just ignore ...
		}
		// Reached only when the reflective lookup throws, because every successful path returns
		// inside the try.
		KTLog.d(TAG,"enter unityActivity, can not get the currentActivity from UnityPlayer");
		return null;
	}
	/**
	 * Delivers one message to a named Unity object and method by calling the static
	 * UnitySendMessage(String, String, String) through reflection. Every failure is logged and
	 * swallowed, so listener callbacks never see an exception from here and a lost message leaves
	 * only a log line.
	 */
	private static void unitySendMessage(String callbackObj, String callbackMethod, String messageContent){
		KTLog.d(TAG,"enter unitySendMessage, callbackObj = " + callbackObj);
		KTLog.d(TAG,"enter unitySendMessage, callbackMethod = " + callbackMethod);
		KTLog.d(TAG,"enter unitySendMessage, messageContent = " + messageContent);
		// TextUtils.isEmpty is true for both null and "". A listener registered with an empty
		// object or method name, or a payload that serialises to nothing, is therefore dropped
		// here with a warning instead of reaching Unity.
		if ((TextUtils.isEmpty(callbackObj)) || (TextUtils.isEmpty(callbackMethod)) || (TextUtils.isEmpty(messageContent))){
			KTLog.w(TAG,"enter unitySendMessage, parameter is null");
			return;
		}
		
		try{
			Class<?> c = Class.forName("com.unity3d.player.UnityPlayer");
			KTLog.d(TAG,"enter unitySendMessage, c = " + c);
			if (c != null){
				// Looked up again on every call rather than cached. A missing method shows up as
				// NoSuchMethodException in the catch below.
				Method m = c.getMethod("UnitySendMessage",String.class, String.class, String.class);
				KTLog.d(TAG,"enter unitySendMessage, m = " + m);
				// Method.invoke ignores the receiver argument for a static method, so passing the
				// Class object is accepted. An exception thrown inside UnitySendMessage arrives
				// wrapped in InvocationTargetException and ends up in the catch.
				m.invoke(c, callbackObj, callbackMethod, messageContent);
			}else{
				KTLog.w(TAG,"enter unitySendMessage, c == null");
			}
		}catch (Exception e){
			// Catching Exception also covers ClassNotFoundException. Without the Unity runtime,
			// calling this method does nothing beyond logging.
			e.printStackTrace();
			KTLog.w(TAG,"enter unitySendMessage, can not sendMessage to Unity",e);
		}
	}

	private static boolean sInitialized = false;
	/**
	 * Chooses the route for every listener result: true sends JSON to Unity, and false, the
	 * default, posts to native code. Each callback reads it when it fires, so changing it after
	 * registration reroutes listeners that are already in place.
	 */
	private static boolean sIsPlatformUnity = false;

	/**
	 * Stores owner and marks the platform as Unity only when owner is the very object held in
	 * UnityPlayer.currentActivity. A null owner, a different activity or a missing Unity runtime
	 * all clear the flag, overwriting whatever getIsPlatformUnity set earlier.
	 */
	public static void setOwnerActivity(Activity owner){
		KTLog.d(TAG,"enter setOwnerActivity, owner = " + owner);
		sOwner = owner;
		Object unityActivity = getUnityActivity();
		KTLog.d(TAG,"enter setOwnerActivity, unityActivity = " + unityActivity);
		// Reference comparison rather than equals, so a separate activity instance does not count
		// as Unity even if it is of the same class.
		if ((unityActivity != null) && (owner == unityActivity)){
			sIsPlatformUnity = true;
		}
		else{
			sIsPlatformUnity = false;
		}
		KTLog.d(TAG,"enter setOwnerActivity, sIsPlatformUnity = " + sIsPlatformUnity);
	}
	
	/**
	 * Sets the flag from class presence alone. If UnityPlayer can be loaded, the flag becomes true
	 * regardless of which activity the app runs in. The result is stored, not returned, and a
	 * later setOwnerActivity call replaces it.
	 */
	public static void getIsPlatformUnity(){
		try{
			Class.forName("com.unity3d.player.UnityPlayer");
			sIsPlatformUnity = true;
		}catch (Exception e) {
			sIsPlatformUnity = false;
		}
		KTLog.w(TAG,"enter getIsPlatformUnity, sIsPlatformUnity is "+sIsPlatformUnity);
	}
	
	private static boolean isPlatformUnity(){
		// Logs on every call, so each delivered listener result leaves one debug line showing the
		// flag used for routing.
		KTLog.d(TAG,"enter isPlatformUnity, sIsPlatformUnity = " + sIsPlatformUnity);
		return sIsPlatformUnity;
	}
	
	/**
	 * Registers a ElmeTia listener that forwards each event either to a Unity object method by
	 * UnitySendMessage or to native code on the GL thread. A null callbackObj or callbackMethod
	 * only silences the Unity path; the C++ path ignores both arguments.
	 */
	public static void setOnDispatchRewardsListener(final String callbackObj, final String callbackMethod){
		KTLog.d(TAG,"enter setOnDispatchRewardsListener");
		// The anonymous listener keeps callbackObj and callbackMethod, which is why both
		// parameters are final. Each call hands ElmeTia a new listener carrying whatever names
		// were passed this time.
		ElmeTia.setOnDispatchRewardsListener(new ElmeTia.OnDispatchRewardsListener() {
			public void onDispatchRewards(ArrayList<KTRewardItem> rewards) {
				if (isPlatformUnity()){
					KTLog.d(TAG,"enter onDispatchRewards, Unity Platform, callbackObj = " + callbackObj + "; callbackMethod = " + callbackMethod );
					// Checks only for null. An empty name passes here and is then dropped by
					// unitySendMessage, so either way nothing reaches Unity.
					if ((callbackObj != null) && (callbackMethod != null)){
						JSONObject json = new JSONObject();
						try{
							json.put("what", DidDispatchReward);

							JSONArray paramsArray = new JSONArray();
							// Each reward becomes one object with typeId, name and value inside
							// params. Two rewards give {"what":2,"params":[{...},{...}]}, and an
							// empty list gives "params":[]. A null list throws
							// NullPointerException, which the JSONException catch does not cover.
							for (KTRewardItem reward : rewards){
								JSONObject paramsJson = new JSONObject();
								paramsJson.put("typeId",reward.getTypeId());
								paramsJson.put("name",reward.getName());
								paramsJson.put("value",reward.getValue());
								paramsArray.put(paramsJson);
							}
							json.put("params", paramsArray);
						}catch (JSONException e){
							KTLog.e(TAG,"onDispatchRewards failed", e);
						}

						unitySendMessage(callbackObj, callbackMethod, json.toString());
					}else{
						KTLog.w(TAG,"enter onDispatchRewards, callback is null");
					}
				}else{
					KTLog.d(TAG,"enter onDispatchRewards, C++ Platform");
					// This local sOwner shadows the static field. The GL-thread dispatch uses the
					// core context, not the activity given to setOwnerActivity.
					// ElmeTiaCore.getContext() must be an Activity or this cast throws
					// ClassCastException; the same holds for every C++ branch below.
					Activity sOwner = (Activity)ElmeTiaCore.getContext();
					Tools.runOnGLThread(sOwner, new Runnable() {
						public void run() {
							// rewards is captured without a final copy, which the compiler allows
							// only while the parameter stays effectively final. The boolean slot
							// is always false for this event.
							dispatchEvent2C4ElmeTia(DidDispatchReward, false, rewards);
						}
					});
				}
			}
		});
	}
	
	/**
	 * Registers the appear listener. The event carries no data of its own, so both routes pass
	 * only the DidAppear code.
	 */
	public static void setOnAppearListener(final String callbackObj, final String callbackMethod) {
		KTLog.d(TAG,"enter setOnAppearListener");
		// Like every registration here, this builds a fresh listener around the given names and
		// hands it over at once; nothing is sent until ElmeTia calls onAppear.
		ElmeTia.setOnAppearListener(new ElmeTia.OnAppearListener() {
			public void onAppear() {
				if (isPlatformUnity()){
					KTLog.d(TAG,"enter onAppear, Unity Platform, callbackObj = " + callbackObj + "; callbackMethod = " + callbackMethod );
					if ((callbackObj != null) && (callbackMethod != null)){
						EventMessage msg = new EventMessage();
						msg.type = DidAppear;
						// Unlike the JSON events, the Unity payload here is whatever
						// EventMessage.getId() returns once type is set. Its format is therefore
						// defined by EventMessage, and an empty result is dropped by
						// unitySendMessage.
						String messageContent = msg.getId();
						unitySendMessage(callbackObj, callbackMethod, messageContent);
					}else{
						KTLog.w(TAG,"enter onAppear, callback is null");
					}
				}else{
					KTLog.d(TAG,"enter onAppear, C++ Platform");
					Activity sOwner = (Activity)ElmeTiaCore.getContext();
					Tools.runOnGLThread(sOwner, new Runnable() {
						public void run() {
							// Passes a null object and a false flag, so the native side learns
							// only the code.
							dispatchEvent2C4ElmeTia(DidAppear, false, null);
						}
					});
				}
			}
		});
	}
	
	/**
	 * Routes exactly like setOnAppearListener, with DidDisappear (1) as the code on both paths.
	 */
	public static void setOnDisappearListener(final String callbackObj, final String callbackMethod) {
		KTLog.d(TAG,"enter setOnDisappearListener");
		ElmeTia.setOnDisappearListener(new ElmeTia.OnDisappearListener() {
			public void onDisappear() {
				if (isPlatformUnity()){
					KTLog.d(TAG,"enter onDisappear, Unity Platform, callbackObj = " + callbackObj + "; callbackMethod = " + callbackMethod );
					if ((callbackObj != null) && (callbackMethod != null)){
						EventMessage msg = new EventMessage();
						msg.type = DidDisappear;
						// The payload again comes from EventMessage.getId() rather than from a
						// JSON object built here.
						String messageContent = msg.getId();
						unitySendMessage(callbackObj, callbackMethod, messageContent);
					}else{
						KTLog.w(TAG,"enter onDisappear, callback is null");
					}
				}else{
					KTLog.d(TAG,"enter onDisappear, C++ Platform");
					Activity sOwner = (Activity)ElmeTiaCore.getContext();
					Tools.runOnGLThread(sOwner, new Runnable() {
						public void run() {
							dispatchEvent2C4ElmeTia(DidDisappear, false, null);
						}
					});
				}
			}
		});
	}
	
	/**
	 * Forwards hasNewActivity under code ShouldShowTip. For true, Unity receives
	 * {"what":3,"params":{"hasNewActivity":true}}, and native code gets true in the boolean slot
	 * with a null object.
	 */
	public static void setOnActivityStatusChangedListener(final String callbackObj, final String callbackMethod) {
		KTLog.d(TAG,"enter setOnActivityStatusChangedListener");
		ElmeTia.setOnActivityStatusChangedListener(new ElmeTia.OnActivityStatusChangedListener() {
			public void onActivityChanged(boolean hasNewActivity) {
				if (isPlatformUnity()){
					KTLog.d(TAG,"enter onActivityChanged, Unity Platform, callbackObj = " + callbackObj + "; callbackMethod = " + callbackMethod );
					if ((callbackObj != null) && (callbackMethod != null)){
						KTLog.d(TAG,"onActivityChanged dispatch isHasNew=" + hasNewActivity);
						JSONObject json = new JSONObject();
						try{
							json.put("what", ShouldShowTip);
							JSONObject paramsJson = new JSONObject();
							paramsJson.put("hasNewActivity", hasNewActivity);
							
							json.put("params", paramsJson);
						}catch (JSONException e){
							KTLog.e(TAG,"onDispatchRewards failed", e);
						}
						String messageContent = json.toString();
						unitySendMessage(callbackObj, callbackMethod, messageContent);
					}else{
						KTLog.w(TAG,"enter onActivityChanged, callback is null");
					}
				}else{
					KTLog.d(TAG,"enter onActivityChanged, C++ Platform");
					// Copied into a final local for the Runnable. The parameter is also
					// effectively final, so capturing it directly would compile as well.
					final boolean isHasNew = hasNewActivity;
					Activity sOwner = (Activity)ElmeTiaCore.getContext();
					Tools.runOnGLThread(sOwner, new Runnable() {
						public void run() {
							dispatchEvent2C4ElmeTia(ShouldShowTip, isHasNew, null);
						}
					});
				}
			}
		});
	}
	
	/**
	 * Forwards enabled under code AvailabilityChanged. For false, Unity receives
	 * {"what":4,"params":{"isEnabled":false}}, and native code gets false in the boolean slot with
	 * a null object.
	 */
	public static void setOnAvailabilityChangedListener(final String callbackObj, final String callbackMethod) {
		KTLog.d(TAG,"enter setOnAvailabilityChangedListener");
		ElmeTia.setOnAvailabilityChangedListener(new ElmeTia.OnAvailabilityChangedListener() {
			public void onAvailabilityChanged(boolean enabled) {
				if (isPlatformUnity()){
					KTLog.d(TAG,"enter onAvailabilityChanged, Unity Platform, callbackObj = " + callbackObj + "; callbackMethod = " + callbackMethod );
					if ((callbackObj != null) && (callbackMethod != null)){
						KTLog.d(TAG,"onAvailabilityChanged dispatch isEnabled=" + enabled);
						JSONObject json = new JSONObject();
						try{
							json.put("what", AvailabilityChanged);
							JSONObject paramsJson = new JSONObject();
							paramsJson.put("isEnabled", enabled);
							
							json.put("params", paramsJson);
						}catch (JSONException e){
							KTLog.e(TAG,"onAvailabilityChanged failed", e);
						}
						String messageContent = json.toString();
						unitySendMessage(callbackObj, callbackMethod, messageContent);
					}else{
						KTLog.w(TAG,"enter onAvailabilityChanged, callback is null");
					}
				}else{
					KTLog.d(TAG,"enter onAvailabilityChanged, C++ Platform");
					// Same final copy as in the activity-status listener; the Runnable may run
					// after this callback has returned.
					final boolean isEnabled = enabled;
					Activity sOwner = (Activity)ElmeTiaCore.getContext();
					Tools.runOnGLThread(sOwner, new Runnable() {
						public void run() {
							dispatchEvent2C4ElmeTia(AvailabilityChanged, isEnabled, null);
						}
					});
				}
			}
		});
	}
	
	/**
	 * Forwards the deep-link string under code DeepLink. Unity reads it from params.linkScheme,
	 * and native code reads it from the object argument, with the boolean fixed at false.
	 */
	public static void setOnDeepLinkListener(final String callbackObj, final String callbackMethod) {
		KTLog.d(TAG,"enter setOnDeepLinkListener");
		ElmeTia.setOnDeepLinkListener(new ElmeTia.OnDeepLinkListener() {
			public void onDeepLink(String deepLink) {
				if (isPlatformUnity()){
					KTLog.d(TAG,"enter onDeepLink, Unity Platform, callbackObj = " + callbackObj + "; callbackMethod = " + callbackMethod );
					if ((callbackObj != null) && (callbackMethod != null)){
						KTLog.d(TAG,"onDeepLink dispatch deepLink=" + deepLink);
						JSONObject json = new JSONObject();
						try{
							json.put("what", DeepLink);
							JSONObject paramsJson = new JSONObject();
							// With a null deepLink, JSONObject.put stores nothing, so linkScheme
							// is absent from params rather than present as a JSON null.
							paramsJson.put("linkScheme", deepLink);
							
							json.put("params", paramsJson);
						}catch (JSONException e){
							KTLog.e(TAG,"onDeepLink failed", e);
						}
						String messageContent = json.toString();
						unitySendMessage(callbackObj, callbackMethod, messageContent);
					}else{
						KTLog.w(TAG,"enter onDeepLink, callback is null");
					}
				}else{
					KTLog.d(TAG,"enter onDeepLink, C++ Platform");
					// Final copy for the Runnable. The native side receives the same String
					// reference that ElmeTia passed to onDeepLink.
					final String linkScheme = deepLink;
					Activity sOwner = (Activity)ElmeTiaCore.getContext();
					Tools.runOnGLThread(sOwner, new Runnable() {
						public void run() {
							dispatchEvent2C4ElmeTia(DeepLink, false, linkScheme);
						}
					});
				}
			}
		});
	}
	
	/**
	 * The methods below forward straight to ElmeTia and only add a debug log.
	 */
	public static final void showLanvotecView() {
		KTLog.d(TAG,"enter showLanvotecView");
		ElmeTia.show();
	}
	
	public static final void showRedemptionView() {
		KTLog.d(TAG,"enter showRedemptionView");
		ElmeTia.showRedemptionView();
	}
	
	public static final void showInterstitialNotification() {
		KTLog.d(TAG,"enter showInterstitialNotification");
		ElmeTia.showInterstitialNotification();
	}
	
	public static final void dismiss() {
		KTLog.d(TAG,"enter dismiss");
		ElmeTia.dismiss();
	}
	
	/**
	 * Returns ElmeTia's value directly. Nothing is sent to Unity or native code, unlike the
	 * availability listener, which pushes changes.
	 */
	public static final boolean isEnabled() {
		KTLog.d(TAG,"enter isEnabled");
		return ElmeTia.isEnabled();
	}
	
	public static final boolean isShowing() {
		KTLog.d(TAG,"enter isShowing");
		return ElmeTia.isShowing();
	}
	
	/**
	 * Logs both strings in full at debug level and then forwards them unchanged. No path or length
	 * check happens here.
	 */
	public static final void shareImageToKT(final String imagePath, final String description) {
		KTLog.d(TAG,"enter shareImageToKT, imagePath = " + imagePath + "; description = " + description);
		ElmeTia.shareImageToKT(imagePath, description);
	}
	
	public static final void shareScreenshotToKT(final String description) {
		KTLog.d(TAG,"enter shareScreenshotToKT, description = " + description);
		ElmeTia.shareScreenshotToKT(description);
	}
	
	/**
	 * Passes degree through unchanged. No range or unit check happens here.
	 */
	public static final void setScreenshotRotation(final float degree) {
		KTLog.d(TAG,"enter setScreenshotRotation, degree = " + degree);
		ElmeTia.setScreenshotRotation(degree);
	}
	
	public static final void captureScreenshotAndShare() {
	}
	
	/**
	 * The only forwarder without a debug log; it calls ElmeTia.update directly.
	 */
	public static final void update() {
		ElmeTia.update();
	}

	/**
	 * Passes the flag through unchanged after logging it.
	 */
	public static final void setNotificationEnabled(boolean isEnabled) {
		KTLog.d(TAG,"enter setNotificationEnabled, isEnabled = " + isEnabled);
		ElmeTia.setNotificationEnabled(isEnabled);
	}
	
	/**
	 * The channel is set on CommunityController, not on ElmeTia.
	 */
	public static final void setChannelId(String channelId){
		KTLog.d(TAG,"enter setChannelId, channelId = " + channelId);
		CommunityController.setChannel(channelId);
	}
	
	public static void setOnRegisterWithUserNameListener(final String callbackObj, final String callbackMethod) {
	}
	
	public static void setOnLoginWithUserNameListener(final String callbackObj, final String callbackMethod) {
	}
	
	public static void setOnResetPasswordListener(final String callbackObj, final String callbackMethod) {
	}
	
	public static final void registerWithUserName(String userName, String password) {
	}
	
	public static final void loginWithUsername(String userName, String password) {
		KTLog.d(TAG,"enter loginWithUsername  userName="+userName);
	}
	
	public static final void loginWithUserName(String userName, String password) {
	}
	
	public static final void loginWithSNS(String snsType, String snsuid){
		KTLog.d(TAG,"enter loginWithSNS  channelId="+snsType+",channelUserId="+snsuid);
	}
	
	public static final void loginWithDeviceId(String device){
		KTLog.d(TAG,"enter loginWithDeviceId  device="+device);
	}
	
	public static final void loginWithChannel(String channelId,String channelUserId){
		KTLog.d(TAG,"enter loginWithChannel  channelId="+channelId+",channelUserId="+channelUserId);
	}
	
	public static final void resetPassword(String email) {
	}
	
	/**
	 * Requests one page of the friends leaderboard. startIndex and count go to KTLeaderboard
	 * unchecked, and the result returns through the listener on whichever route the platform flag
	 * selects when it fires.
	 */
	public static final void friendsLeaderboard(final String leaderboardId,int startIndex,int count,final String callbackObj,final String callbackMethod) {
		KTLog.d(TAG,"enter friendsLeaderboard, leaderboardId = " + leaderboardId + "; startIndex = " + startIndex + "; count = " + count);
		// The listener captures callbackObj and callbackMethod for the Unity path. Native calls
		// also capture isSuccess, leaderboard and error, which must stay effectively final.
		KTLeaderboard.friendsLeaderboard(leaderboardId, startIndex, count, new KTLeaderboard.OnGetFriendsLeaderboardListener() {
			public void onGetFriendsLeaderboardResult(boolean isSuccess,
					String leaderboardId, KTLeaderboardPaginator leaderboard, KTError error) {
				// Success and failure build different payloads. Success carries the page and
				// failure carries the KTError, and both carry requestInfo.leaderboardId.
				if(isSuccess){
					if (isPlatformUnity()){
						KTLog.d(TAG,"enter onLeaderboardReqSuccess, Unity Platform, callbackObj = " + callbackObj + "; callbackMethod = " + callbackMethod );
						if ((callbackObj != null) && (callbackMethod != null)){
							KTLog.d(TAG,"onLeaderboardReqSuccess dispatch paginator");
							JSONObject json = new JSONObject();
							try{
								json.put("what", ReqFriendsLeaderboard);
								JSONObject paramsJson = new JSONObject();
			
								// On success the paginator and its user list must be non-null. A
								// NullPointerException here is not a JSONException, so it escapes
								// the callback instead of being logged.
								paramsJson.put("total", leaderboard.getTotal());
								paramsJson.put("myRank", leaderboard.getMyRank());
								paramsJson.put("myScore", leaderboard.getMyScore());
								paramsJson.put("nextCursor", leaderboard.getNextCursor());
								paramsJson.put("previousCursor", leaderboard.getPreviousCursor());
								paramsJson.put("itemCount", leaderboard.getItemCount());
								JSONArray paramsArray = new JSONArray();
								// Each KTUser becomes one object with the same eleven keys used by
								// the friend-list and account payloads, kept in page order. Unity
								// reads them from params.items.
								for (KTUser user : leaderboard.getUsers()){
									JSONObject paramsSubJson = new JSONObject();
									paramsSubJson.put("userId", user.getUserId());
									paramsSubJson.put("headerUrl", user.getHeaderUrl());
									paramsSubJson.put("nickname", user.getNickname());
									paramsSubJson.put("gender", user.getGender());
									paramsSubJson.put("city", user.getCity());
									paramsSubJson.put("score", user.getScore());
									paramsSubJson.put("rank", user.getRank());
									paramsSubJson.put("snsUserId", user.getSnsUserId());
									paramsSubJson.put("loginType", user.getLoginType());
									paramsSubJson.put("gameUserId", user.getGameUserId());
									paramsSubJson.put("needPresentNickname", user.getNeedPresentNickname());
									paramsArray.put(paramsSubJson);
								}
								paramsJson.put("items", paramsArray);
								paramsJson.put("leaderboardName", leaderboard.getLeaderboardName());
								paramsJson.put("leaderboardIcon", leaderboard.getLeaderboardIcon());
								paramsJson.put("leaderboardId", leaderboard.getLeaderboardId());
								json.put("params", paramsJson);
								JSONObject requestInfoJson = new JSONObject();
								// This leaderboardId is the callback parameter, which shadows the
								// outer argument. requestInfo therefore echoes the id
								// KTLeaderboard reported back.
								requestInfoJson.put("leaderboardId", leaderboardId);
								json.put("requestInfo", requestInfoJson);
							}catch (JSONException e){
								KTLog.e(TAG,"onLeaderboardReqSuccess failed", e);
							}
		
							unitySendMessage(callbackObj, callbackMethod, json.toString());
						}else{
							KTLog.w(TAG,"enter onLeaderboardReqSuccess, callback is null");
						}
					}else{
						KTLog.d(TAG,"enter onLeaderboardReqSuccess, C++ Platform");
						Activity sOwner = (Activity)ElmeTiaCore.getContext();
						Tools.runOnGLThread(sOwner, new Runnable() {
							public void run() {
								// The paginator object itself is handed to native code. score is 0
								// and error is null for a page request.
								dispatchEvent2C4KTLeaderboard(ReqFriendsLeaderboard, isSuccess, leaderboard,0,null);
							}
						});
					}
				}else {
					if (isPlatformUnity()){
						KTLog.d(TAG,"enter onLeaderboardReqFailure, Unity Platform, callbackObj = " + callbackObj + "; callbackMethod = " + callbackMethod );
						if ((callbackObj != null) && (callbackMethod != null)){
							KTLog.d(TAG,"onLeaderboardReqFailure dispatch paginator");
							JSONObject json = new JSONObject();
							try{
								// Unity failure payload:
								// {"what":1000,"params":{"code":...,"description":...},"requestInfo":{"leaderboardId":...}}.
								// The request type is not in it, so the callback target and
								// requestInfo identify which request failed.
								json.put("what", Error);
								JSONObject paramsJson = new JSONObject();
			
								// error must be non-null on failure, because its public code and
								// description fields are read directly.
								paramsJson.put("code", error.code);
								paramsJson.put("description", error.description);
								json.put("params", paramsJson);
								JSONObject requestInfoJson = new JSONObject();
								requestInfoJson.put("leaderboardId", leaderboardId);
								json.put("requestInfo", requestInfoJson);
							}catch (JSONException e){
								KTLog.e(TAG,"onDispatchRewards failed", e);
							}
		
							unitySendMessage(callbackObj, callbackMethod, json.toString());
						}else{
							KTLog.w(TAG,"enter onLeaderboardReqFailure, callback is null");
						}
					}else{
						KTLog.d(TAG,"enter onLeaderboardReqFailure, C++ Platform");
						Activity sOwner = (Activity)ElmeTiaCore.getContext();
						Tools.runOnGLThread(sOwner, new Runnable() {
							public void run() {
								// On failure the object slot holds the leaderboardId string
								// instead of a paginator, so the object's type depends on
								// isSuccess.
								dispatchEvent2C4KTLeaderboard(ReqFriendsLeaderboard, isSuccess, leaderboardId,0,error);
							}
						});
					}
				}
			}
		});
	}
	
	/**
	 * Same flow and payload shape as friendsLeaderboard, but it calls
	 * KTLeaderboard.lastFriendLeaderboard and tags success and native results with
	 * ReqLastFriendsLeaderboard (303).
	 */
	public static final void lastFriendsLeaderboard(final String leaderboardId,int startIndex,int count,final String callbackObj,final String callbackMethod) {
		KTLog.d(TAG,"enter lastFriendsLeaderboard, leaderboardId = " + leaderboardId + "; startIndex = " + startIndex + "; count = " + count);
		KTLeaderboard.lastFriendLeaderboard(leaderboardId, startIndex, count, new KTLeaderboard.OnGetFriendsLeaderboardListener() {
			
			@Override
			public void onGetFriendsLeaderboardResult(boolean isSuccess,
					String leaderboardId, KTLeaderboardPaginator leaderboard, KTError error) {
				if(isSuccess){
					if (isPlatformUnity()){
						KTLog.d(TAG,"enter onLeaderboardReqSuccess, Unity Platform, callbackObj = " + callbackObj + "; callbackMethod = " + callbackMethod );
						if ((callbackObj != null) && (callbackMethod != null)){
							KTLog.d(TAG,"onLeaderboardReqSuccess dispatch paginator");
							JSONObject json = new JSONObject();
							try{
								json.put("what", ReqLastFriendsLeaderboard);
								JSONObject paramsJson = new JSONObject();
			
								paramsJson.put("total", leaderboard.getTotal());
								paramsJson.put("myRank", leaderboard.getMyRank());
								paramsJson.put("myScore", leaderboard.getMyScore());
								paramsJson.put("nextCursor", leaderboard.getNextCursor());
								paramsJson.put("previousCursor", leaderboard.getPreviousCursor());
								paramsJson.put("itemCount", leaderboard.getItemCount());
								JSONArray paramsArray = new JSONArray();
								for (KTUser user : leaderboard.getUsers()){
									JSONObject paramsSubJson = new JSONObject();
									paramsSubJson.put("userId", user.getUserId());
									paramsSubJson.put("headerUrl", user.getHeaderUrl());
									paramsSubJson.put("nickname", user.getNickname());
									paramsSubJson.put("gender", user.getGender());
									paramsSubJson.put("city", user.getCity());
									paramsSubJson.put("score", user.getScore());
									paramsSubJson.put("rank", user.getRank());
									paramsSubJson.put("snsUserId", user.getSnsUserId());
									paramsSubJson.put("loginType", user.getLoginType());
									paramsSubJson.put("gameUserId", user.getGameUserId());
									paramsSubJson.put("needPresentNickname", user.getNeedPresentNickname());
									paramsArray.put(paramsSubJson);
								}
								paramsJson.put("items", paramsArray);
								paramsJson.put("leaderboardName", leaderboard.getLeaderboardName());
								paramsJson.put("leaderboardIcon", leaderboard.getLeaderboardIcon());
								paramsJson.put("leaderboardId", leaderboard.getLeaderboardId());
								json.put("params", paramsJson);
								JSONObject requestInfoJson = new JSONObject();
								requestInfoJson.put("leaderboardId", leaderboardId);
								json.put("requestInfo", requestInfoJson);
							}catch (JSONException e){
								KTLog.e(TAG,"onLeaderboardReqSuccess failed", e);
							}
		
							unitySendMessage(callbackObj, callbackMethod, json.toString());
						}else{
							KTLog.w(TAG,"enter onLeaderboardReqSuccess, callback is null");
						}
					}else{
						KTLog.d(TAG,"enter onLeaderboardReqSuccess, C++ Platform");
						Activity sOwner = (Activity)ElmeTiaCore.getContext();
						Tools.runOnGLThread(sOwner, new Runnable() {
							public void run() {
								// Native success passes the paginator under code 303, with score 0
								// and no error.
								dispatchEvent2C4KTLeaderboard(ReqLastFriendsLeaderboard, isSuccess, leaderboard,0,null);
							}
						});
					}
				}else {
					if (isPlatformUnity()){
						KTLog.d(TAG,"enter onLeaderboardReqFailure, Unity Platform, callbackObj = " + callbackObj + "; callbackMethod = " + callbackMethod );
						if ((callbackObj != null) && (callbackMethod != null)){
							KTLog.d(TAG,"onLeaderboardReqFailure dispatch paginator");
							JSONObject json = new JSONObject();
							try{
								json.put("what", Error);
								JSONObject paramsJson = new JSONObject();
			
								paramsJson.put("code", error.code);
								paramsJson.put("description", error.description);
								json.put("params", paramsJson);
								JSONObject requestInfoJson = new JSONObject();
								requestInfoJson.put("leaderboardId", leaderboardId);
								json.put("requestInfo", requestInfoJson);
							}catch (JSONException e){
								KTLog.e(TAG,"onDispatchRewards failed", e);
							}
		
							unitySendMessage(callbackObj, callbackMethod, json.toString());
						}else{
							KTLog.w(TAG,"enter onLeaderboardReqFailure, callback is null");
						}
					}else{
						KTLog.d(TAG,"enter onLeaderboardReqFailure, C++ Platform");
						Activity sOwner = (Activity)ElmeTiaCore.getContext();
						Tools.runOnGLThread(sOwner, new Runnable() {
							public void run() {
								// Native failure passes the callback's leaderboardId string and
								// the error under code 303.
								dispatchEvent2C4KTLeaderboard(ReqLastFriendsLeaderboard, isSuccess, leaderboardId,0,error);
							}
						});
					}
				}
			}
		});
	}
	
	/**
	 * Same flow as friendsLeaderboard, through KTLeaderboard.gameLeaderboard and its
	 * OnGetGameLeaderboardListener. Results are tagged ReqGlobalLeaderboard (301), the same code
	 * globalLeaderboard uses.
	 */
	public static final void gameLeaderboard(final String leaderboardId,int startIndex,int count,final String callbackObj,final String callbackMethod) {
		KTLog.d(TAG,"enter gameLeaderboard, leaderboardId = " + leaderboardId + "; startIndex = " + startIndex + "; count = " + count);
		KTLeaderboard.gameLeaderboard(leaderboardId, startIndex, count, new KTLeaderboard.OnGetGameLeaderboardListener() {
			@Override
			public void onGetGameLeaderboardResult(boolean isSuccess,
					String leaderboardId, KTLeaderboardPaginator leaderboard, KTError error) {
				if(isSuccess){
					if (isPlatformUnity()){
						KTLog.d(TAG,"enter OnLeaderboardReq, Unity Platform, callbackObj = " + callbackObj + "; callbackMethod = " + callbackMethod );
						if ((callbackObj != null) && (callbackMethod != null)){
							KTLog.d(TAG,"OnLeaderboardReq dispatch paginator");
							JSONObject json = new JSONObject();
							try{
								json.put("what", ReqGlobalLeaderboard);
								JSONObject paramsJson = new JSONObject();
			
								paramsJson.put("total", leaderboard.getTotal());
								paramsJson.put("myRank", leaderboard.getMyRank());
								paramsJson.put("myScore", leaderboard.getMyScore());
								paramsJson.put("nextCursor", leaderboard.getNextCursor());
								paramsJson.put("previousCursor", leaderboard.getPreviousCursor());
								paramsJson.put("itemCount", leaderboard.getItemCount());
								JSONArray paramsArray = new JSONArray();
								for (KTUser user : leaderboard.getUsers()){
									JSONObject paramsSubJson = new JSONObject();
									paramsSubJson.put("userId", user.getUserId());
									paramsSubJson.put("headerUrl", user.getHeaderUrl());
									paramsSubJson.put("nickname", user.getNickname());
									paramsSubJson.put("gender", user.getGender());
									paramsSubJson.put("city", user.getCity());
									paramsSubJson.put("score", user.getScore());
									paramsSubJson.put("rank", user.getRank());
									paramsSubJson.put("snsUserId", user.getSnsUserId());
									paramsSubJson.put("loginType", user.getLoginType());
									paramsSubJson.put("gameUserId", user.getGameUserId());
									paramsSubJson.put("needPresentNickname", user.getNeedPresentNickname());
									paramsArray.put(paramsSubJson);
								}
								paramsJson.put("items", paramsArray);
								paramsJson.put("leaderboardName", leaderboard.getLeaderboardName());
								paramsJson.put("leaderboardIcon", leaderboard.getLeaderboardIcon());
								paramsJson.put("leaderboardId", leaderboard.getLeaderboardId());
								json.put("params", paramsJson);
								JSONObject requestInfoJson = new JSONObject();
								requestInfoJson.put("leaderboardId", leaderboardId);
								json.put("requestInfo", requestInfoJson);
							}catch (JSONException e){
								KTLog.e(TAG,"onLeaderboardReqSuccess failed", e);
							}
		
							unitySendMessage(callbackObj, callbackMethod, json.toString());
						}else{
							KTLog.w(TAG,"enter OnLeaderboardReq, callback is null");
						}
					}else{
						KTLog.d(TAG,"enter OnLeaderboardReq, C++ Platform");
						Activity sOwner = (Activity)ElmeTiaCore.getContext();
						Tools.runOnGLThread(sOwner, new Runnable() {
							public void run() {
								// Native code gets 301 here too, so a native handler cannot tell a
								// game result from a global one by code alone.
								dispatchEvent2C4KTLeaderboard(ReqGlobalLeaderboard, isSuccess, leaderboard,0,null);
							}
						});
					}
				}else {
					if (isPlatformUnity()){
						KTLog.d(TAG,"enter OnLeaderboardReq, Unity Platform, callbackObj = " + callbackObj + "; callbackMethod = " + callbackMethod );
						if ((callbackObj != null) && (callbackMethod != null)){
							JSONObject json = new JSONObject();
							try{
								json.put("what", Error);
								JSONObject paramsJson = new JSONObject();
			
								paramsJson.put("code", error.code);
								paramsJson.put("description", error.description);
								json.put("params", paramsJson);
								JSONObject requestInfoJson = new JSONObject();
								requestInfoJson.put("leaderboardId", leaderboardId);
								json.put("requestInfo", requestInfoJson);
							}catch (JSONException e){
								KTLog.e(TAG,"onDispatchRewards failed", e);
							}
							KTLog.d(TAG,"OnLeaderboardReq dispatch paginator");
							unitySendMessage(callbackObj, callbackMethod, json.toString());
						}else{
							KTLog.w(TAG,"enter OnLeaderboardReq, callback is null");
						}
					}else{
						KTLog.d(TAG,"enter OnLeaderboardReq, C++ Platform");
						Activity sOwner = (Activity)ElmeTiaCore.getContext();
						Tools.runOnGLThread(sOwner, new Runnable() {
							public void run() {
								dispatchEvent2C4KTLeaderboard(ReqGlobalLeaderboard, isSuccess, leaderboardId,0,error);
							}
						});
					}
				}
			}
		});
	}
	
	/**
	 * Same flow as friendsLeaderboard, through KTLeaderboard.globalLeaderboard and
	 * OnGetLeaderboardListener, tagged with code 301.
	 */
	public static final void globalLeaderboard(final String leaderboardId,int startIndex,int count,final String callbackObj,final String callbackMethod) {
		KTLog.d(TAG,"enter globalLeaderboard, leaderboardId = " + leaderboardId + "; startIndex = " + startIndex + "; count = " + count);
		KTLeaderboard.globalLeaderboard(leaderboardId, startIndex, count, new KTLeaderboard.OnGetLeaderboardListener() {
			
			@Override
			public void onGetLeaderboardResult(boolean isSuccess,
					String leaderboardId, KTLeaderboardPaginator leaderboard, KTError error) {
				if(isSuccess){
					if (isPlatformUnity()){
						KTLog.d(TAG,"enter onGetLeaderboardResult, Unity Platform, callbackObj = " + callbackObj + "; callbackMethod = " + callbackMethod );
						if ((callbackObj != null) && (callbackMethod != null)){
							KTLog.d(TAG,"onGetLeaderboardResult dispatch paginator");
							JSONObject json = new JSONObject();
							try{
								json.put("what", ReqGlobalLeaderboard);
								JSONObject paramsJson = new JSONObject();
			
								paramsJson.put("total", leaderboard.getTotal());
								paramsJson.put("myRank", leaderboard.getMyRank());
								paramsJson.put("myScore", leaderboard.getMyScore());
								paramsJson.put("nextCursor", leaderboard.getNextCursor());
								paramsJson.put("previousCursor", leaderboard.getPreviousCursor());
								paramsJson.put("itemCount", leaderboard.getItemCount());
								JSONArray paramsArray = new JSONArray();
								for (KTUser user : leaderboard.getUsers()){
									JSONObject paramsSubJson = new JSONObject();
									paramsSubJson.put("userId", user.getUserId());
									paramsSubJson.put("headerUrl", user.getHeaderUrl());
									paramsSubJson.put("nickname", user.getNickname());
									paramsSubJson.put("gender", user.getGender());
									paramsSubJson.put("city", user.getCity());
									paramsSubJson.put("score", user.getScore());
									paramsSubJson.put("rank", user.getRank());
									paramsSubJson.put("snsUserId", user.getSnsUserId());
									paramsSubJson.put("loginType", user.getLoginType());
									paramsSubJson.put("gameUserId", user.getGameUserId());
									paramsSubJson.put("needPresentNickname", user.getNeedPresentNickname());
									paramsArray.put(paramsSubJson);
								}
								paramsJson.put("items", paramsArray);
								paramsJson.put("leaderboardName", leaderboard.getLeaderboardName());
								paramsJson.put("leaderboardIcon", leaderboard.getLeaderboardIcon());
								// params.leaderboardId comes from the paginator, while
								// requestInfo.leaderboardId below comes from the callback
								// argument. The two are filled independently.
								paramsJson.put("leaderboardId", leaderboard.getLeaderboardId());
								json.put("params", paramsJson);
								JSONObject requestInfoJson = new JSONObject();
								requestInfoJson.put("leaderboardId", leaderboardId);
								json.put("requestInfo", requestInfoJson);
							}catch (JSONException e){
								KTLog.e(TAG,"onGetLeaderboardResult failed", e);
							}
							unitySendMessage(callbackObj, callbackMethod, json.toString());
						}else{
							KTLog.w(TAG,"enter onGetLeaderboardResult, callback is null");
						}
					}else{
						KTLog.d(TAG,"enter onGetLeaderboardResult, C++ Platform");
						Activity sOwner = (Activity)ElmeTiaCore.getContext();
						Tools.runOnGLThread(sOwner, new Runnable() {
							public void run() {
								dispatchEvent2C4KTLeaderboard(ReqGlobalLeaderboard, isSuccess, leaderboard,0,null);
							}
						});
					}
				}else {
					if (isPlatformUnity()){
						KTLog.d(TAG,"enter onGetLeaderboardResult, Unity Platform, callbackObj = " + callbackObj + "; callbackMethod = " + callbackMethod );
						if ((callbackObj != null) && (callbackMethod != null)){
							JSONObject json = new JSONObject();
							try{
								json.put("what", Error);
								JSONObject paramsJson = new JSONObject();
			
								paramsJson.put("code", error.code);
								paramsJson.put("description", error.description);
								json.put("params", paramsJson);
								
								JSONObject requestInfoJson = new JSONObject();
								requestInfoJson.put("leaderboardId", leaderboardId);
								json.put("requestInfo", requestInfoJson);
							}catch (JSONException e){
								KTLog.e(TAG,"onGetLeaderboardResult failed", e);
							}
							KTLog.d(TAG,"onGetLeaderboardResult dispatch paginator");
							unitySendMessage(callbackObj, callbackMethod, json.toString());
						}else{
							KTLog.w(TAG,"enter onGetLeaderboardResult, callback is null");
						}
					}else{
						KTLog.d(TAG,"enter onGetLeaderboardResult, C++ Platform");
						Activity sOwner = (Activity)ElmeTiaCore.getContext();
						Tools.runOnGLThread(sOwner, new Runnable() {
							public void run() {
								dispatchEvent2C4KTLeaderboard(ReqGlobalLeaderboard, isSuccess, leaderboardId,0,error);
							}
						});
					}
				}
			}
		});
	}
	
	/**
	 * Same flow as globalLeaderboard, through KTLeaderboard.lastGlobalLeaderboard, tagged
	 * ReqLastGlobalLeaderboard (304).
	 */
	public static final void lastGlobalLeaderboard(final String leaderboardId,int startIndex,int count,final String callbackObj,final String callbackMethod) {
		KTLog.d(TAG,"enter lastGlobalLeaderboard, leaderboardId = " + leaderboardId + "; startIndex = " + startIndex + "; count = " + count);
		KTLeaderboard.lastGlobalLeaderboard(leaderboardId, startIndex, count, new KTLeaderboard.OnGetLeaderboardListener() {
			
			@Override
			public void onGetLeaderboardResult(boolean isSuccess,
					String leaderboardId, KTLeaderboardPaginator leaderboard, KTError error) {
				if(isSuccess){
					if (isPlatformUnity()){
						KTLog.d(TAG,"enter onGetLeaderboardResult, Unity Platform, callbackObj = " + callbackObj + "; callbackMethod = " + callbackMethod );
						if ((callbackObj != null) && (callbackMethod != null)){
							KTLog.d(TAG,"onGetLeaderboardResult dispatch paginator");
							JSONObject json = new JSONObject();
							try{
								json.put("what", ReqLastGlobalLeaderboard);
								JSONObject paramsJson = new JSONObject();
			
								paramsJson.put("total", leaderboard.getTotal());
								paramsJson.put("myRank", leaderboard.getMyRank());
								paramsJson.put("myScore", leaderboard.getMyScore());
								paramsJson.put("nextCursor", leaderboard.getNextCursor());
								paramsJson.put("previousCursor", leaderboard.getPreviousCursor());
								paramsJson.put("itemCount", leaderboard.getItemCount());
								JSONArray paramsArray = new JSONArray();
								for (KTUser user : leaderboard.getUsers()){
									JSONObject paramsSubJson = new JSONObject();
									paramsSubJson.put("userId", user.getUserId());
									paramsSubJson.put("headerUrl", user.getHeaderUrl());
									paramsSubJson.put("nickname", user.getNickname());
									paramsSubJson.put("gender", user.getGender());
									paramsSubJson.put("city", user.getCity());
									paramsSubJson.put("score", user.getScore());
									paramsSubJson.put("rank", user.getRank());
									paramsSubJson.put("snsUserId", user.getSnsUserId());
									paramsSubJson.put("loginType", user.getLoginType());
									paramsSubJson.put("gameUserId", user.getGameUserId());
									paramsSubJson.put("needPresentNickname", user.getNeedPresentNickname());
									paramsArray.put(paramsSubJson);
								}
								paramsJson.put("items", paramsArray);
								paramsJson.put("leaderboardName", leaderboard.getLeaderboardName());
								paramsJson.put("leaderboardIcon", leaderboard.getLeaderboardIcon());
								paramsJson.put("leaderboardId", leaderboard.getLeaderboardId());
								json.put("params", paramsJson);
								JSONObject requestInfoJson = new JSONObject();
								requestInfoJson.put("leaderboardId", leaderboardId);
								json.put("requestInfo", requestInfoJson);
							}catch (JSONException e){
								KTLog.e(TAG,"onGetLeaderboardResult failed", e);
							}
							unitySendMessage(callbackObj, callbackMethod, json.toString());
						}else{
							KTLog.w(TAG,"enter onGetLeaderboardResult, callback is null");
						}
					}else{
						KTLog.d(TAG,"enter onGetLeaderboardResult, C++ Platform");
						Activity sOwner = (Activity)ElmeTiaCore.getContext();
						Tools.runOnGLThread(sOwner, new Runnable() {
							public void run() {
								// Native success passes the paginator under code 304.
								dispatchEvent2C4KTLeaderboard(ReqLastGlobalLeaderboard, isSuccess, leaderboard,0,null);
							}
						});
					}
				}else {
					if (isPlatformUnity()){
						KTLog.d(TAG,"enter onGetLeaderboardResult, Unity Platform, callbackObj = " + callbackObj + "; callbackMethod = " + callbackMethod );
						if ((callbackObj != null) && (callbackMethod != null)){
							JSONObject json = new JSONObject();
							try{
								json.put("what", Error);
								JSONObject paramsJson = new JSONObject();
			
								paramsJson.put("code", error.code);
								paramsJson.put("description", error.description);
								json.put("params", paramsJson);
								
								JSONObject requestInfoJson = new JSONObject();
								requestInfoJson.put("leaderboardId", leaderboardId);
								json.put("requestInfo", requestInfoJson);
							}catch (JSONException e){
								KTLog.e(TAG,"onGetLeaderboardResult failed", e);
							}
							KTLog.d(TAG,"onGetLeaderboardResult dispatch paginator");
							unitySendMessage(callbackObj, callbackMethod, json.toString());
						}else{
							KTLog.w(TAG,"enter onGetLeaderboardResult, callback is null");
						}
					}else{
						KTLog.d(TAG,"enter onGetLeaderboardResult, C++ Platform");
						Activity sOwner = (Activity)ElmeTiaCore.getContext();
						Tools.runOnGLThread(sOwner, new Runnable() {
							public void run() {
								dispatchEvent2C4KTLeaderboard(ReqLastGlobalLeaderboard, isSuccess, leaderboardId,0,error);
							}
						});
					}
				}
			}
		});
	}
	
	/**
	 * Submits score to the given leaderboard. On success the Unity payload has no params, only
	 * requestInfo echoing the id and score the callback reports.
	 */
	public static final void reportScore(final long score,final String leaderboardId,final String callbackObj,final String callbackMethod) {
		KTLog.d(TAG,"enter reportScore, score = " + score + "; leaderboardId = " + leaderboardId);
		KTLeaderboard.reportScore(score, leaderboardId, new KTLeaderboard.OnReportScoreListener() {
			
			@Override
			public void onReportScoreResult(boolean isSuccess, String leaderboardId,
					long score, KTError error) {
				if(isSuccess){
					if (isPlatformUnity()){
						KTLog.d(TAG,"enter reportScore, Unity Platform, callbackObj = " + callbackObj + "; callbackMethod = " + callbackMethod );
						if ((callbackObj != null) && (callbackMethod != null)){
							KTLog.d(TAG,"reportScore dispatch paginator");
							JSONObject json = new JSONObject();
							try{
								// For a reported score of 1200 on board "lb1", Unity receives
								// {"what":302,"requestInfo":{"leaderboardId":"lb1","score":1200}}.
								// Because score is a long, JSON keeps it integral.
								json.put("what", ReportScore);
								JSONObject requestInfoJson = new JSONObject();
								requestInfoJson.put("leaderboardId", leaderboardId);
								requestInfoJson.put("score", score);
								json.put("requestInfo", requestInfoJson);
							}catch (JSONException e){
								KTLog.e(TAG,"onLeaderboardReqSuccess failed", e);
							}
		
							unitySendMessage(callbackObj, callbackMethod, json.toString());
						}else{
							KTLog.w(TAG,"enter reportScore, callback is null");
						}
					}else{
						KTLog.d(TAG,"enter reportScore, C++ Platform");
						Activity sOwner = (Activity)ElmeTiaCore.getContext();
						Tools.runOnGLThread(sOwner, new Runnable() {
							public void run() {
								// The only call that fills the long score slot. The object slot
								// holds the id string on both outcomes.
								dispatchEvent2C4KTLeaderboard(ReportScore, isSuccess, leaderboardId,score,null);
							}
						});
					}
				}else {
					if (isPlatformUnity()){
						KTLog.d(TAG,"enter reportScore, Unity Platform, callbackObj = " + callbackObj + "; callbackMethod = " + callbackMethod );
						if ((callbackObj != null) && (callbackMethod != null)){
							KTLog.d(TAG,"reportScore dispatch paginator");
							JSONObject json = new JSONObject();
							try{
								json.put("what", Error);
								JSONObject paramsJson = new JSONObject();
			
								paramsJson.put("code", error.code);
								paramsJson.put("description", error.description);
								json.put("params", paramsJson);
								
								JSONObject requestInfoJson = new JSONObject();
								requestInfoJson.put("leaderboardId", leaderboardId);
								// The failure payload adds params with the KTError but keeps the
								// same requestInfo shape as success.
								requestInfoJson.put("score", score);
								json.put("requestInfo", requestInfoJson);
							}catch (JSONException e){
								KTLog.e(TAG,"onDispatchRewards failed", e);
							}
		
							unitySendMessage(callbackObj, callbackMethod, json.toString());
						}else{
							KTLog.w(TAG,"enter reportScore, callback is null");
						}
					}else{
						KTLog.d(TAG,"enter reportScore, C++ Platform");
						Activity sOwner = (Activity)ElmeTiaCore.getContext();
						Tools.runOnGLThread(sOwner, new Runnable() {
							public void run() {
								// Native failure keeps the reported score alongside the error,
								// unlike page failures, which pass 0.
								dispatchEvent2C4KTLeaderboard(ReportScore, isSuccess, leaderboardId,score,error);
							}
						});
					}
				}
			}
		});
	}
	
	//Friendship
	public static void showFriendRequestsView(){
		// Opens KTFriendship's request view. No listener is involved, so nothing returns through
		// either route.
		KTLog.d(TAG, "enter showFriendRequestsView");
		KTFriendship.showFriendRequestsView();
	}
	
	/**
	 * Sends friend requests to the given user ids. targetUserIdCount is forwarded as given rather
	 * than computed from the list, and KTFriendship receives it before the list.
	 */
	public static void sendFriendRequests(ArrayList<String> targetUserIdsArray,int targetUserIdCount,final String callbackObj,final String callbackMethod){
		KTLog.d(TAG, "enter sendFriendRequests");
		KTFriendship.sendFriendRequests(targetUserIdCount, targetUserIdsArray, new KTFriendship.OnAddFriendsListener() {
			
			@Override
			public void onAddFriendResult(boolean isSuccess, int successUserIdsCount,
					KTError error) {
				if(isSuccess){
					if (isPlatformUnity()){
						KTLog.d(TAG,"enter sendFriendRequests, Unity Platform, callbackObj = " + callbackObj + "; callbackMethod = " + callbackMethod );
						if ((callbackObj != null) && (callbackMethod != null)){
							KTLog.d(TAG,"sendFriendRequests dispatch paginator");
							JSONObject json = new JSONObject();
							try{
								json.put("what", AddFriends);
								JSONObject paramsJson = new JSONObject();
								// Unity gets the number of ids that succeeded. Three successes
								// give {"what":201,"params":{"count":3}}.
								paramsJson.put("count", successUserIdsCount);
								json.put("params", paramsJson);
							}catch (JSONException e){
								KTLog.e(TAG,"onDispatchRewards failed", e);
							}
		
							unitySendMessage(callbackObj, callbackMethod, json.toString());
						}else{
							KTLog.w(TAG,"enter sendFriendRequests, callback is null");
						}
					}else{
						KTLog.d(TAG,"enter sendFriendRequests, C++ Platform");
						Activity sOwner = (Activity)ElmeTiaCore.getContext();
						Tools.runOnGLThread(sOwner, new Runnable() {
							public void run() {
								// Native code receives the count as text built by string
								// concatenation, so 3 arrives as "3".
								dispatchEvent2C4KTFriendship(AddFriends, isSuccess, successUserIdsCount+"",null);
							}
						});
					}
				}else {
					if (isPlatformUnity()){
						KTLog.d(TAG,"enter sendFriendRequests, Unity Platform, callbackObj = " + callbackObj + "; callbackMethod = " + callbackMethod );
						if ((callbackObj != null) && (callbackMethod != null)){
							KTLog.d(TAG,"sendFriendRequests dispatch paginator");
							JSONObject json = new JSONObject();
							try{
								json.put("what", Error);
								JSONObject paramsJson = new JSONObject();
			
								paramsJson.put("code", error.code);
								// The failure payload has no requestInfo, so the target ids are
								// not echoed back.
								paramsJson.put("description", error.description);
								json.put("params", paramsJson);
							}catch (JSONException e){
								KTLog.e(TAG,"onDispatchRewards failed", e);
							}
		
							unitySendMessage(callbackObj, callbackMethod, json.toString());
						}else{
							KTLog.w(TAG,"enter sendFriendRequests, callback is null");
						}
					}else{
						KTLog.d(TAG,"enter sendFriendRequests, C++ Platform");
						Activity sOwner = (Activity)ElmeTiaCore.getContext();
						Tools.runOnGLThread(sOwner, new Runnable() {
							public void run() {
								// Failure passes "0" in the object slot together with the error.
								dispatchEvent2C4KTFriendship(AddFriends, isSuccess, "0",error);
							}
						});
					}
				}
			}
		});
	}
	
	/**
	 * Fetches the friend list. On success Unity gets each user as JSON, and native code gets the
	 * ArrayList itself.
	 */
	public static void friendList(final String callbackObj,final String callbackMethod){
		KTLog.d(TAG, "enter friendList");
		KTFriendship.friendList(new KTFriendship.OnGetFriendsListener() {
			
			@Override
			public void onGetFriendsResult(boolean isSuccess, ArrayList<KTUser>users,
					int userArrayCount, KTError error) {
				if(isSuccess){
					if (isPlatformUnity()){
						KTLog.d(TAG,"enter friendList, Unity Platform, callbackObj = " + callbackObj + "; callbackMethod = " + callbackMethod );
						if ((callbackObj != null) && (callbackMethod != null)){
							KTLog.d(TAG,"friendList dispatch paginator");
							JSONObject json = new JSONObject();
							try{
								json.put("what", FriendList);
								JSONArray paramsArray = new JSONArray();
								// Uses the same eleven keys per user as leaderboard items. users
								// must be non-null on success, or the loop throws outside the
								// JSONException catch.
								for (KTUser user:users){
									JSONObject paramsSubJson = new JSONObject();
									paramsSubJson.put("userId", user.getUserId());
									paramsSubJson.put("headerUrl", user.getHeaderUrl());
									paramsSubJson.put("nickname", user.getNickname());
									paramsSubJson.put("gender", user.getGender());
									paramsSubJson.put("city", user.getCity());
									paramsSubJson.put("score", user.getScore());
									paramsSubJson.put("rank", user.getRank());
									paramsSubJson.put("snsUserId", user.getSnsUserId());
									paramsSubJson.put("loginType", user.getLoginType());
									paramsSubJson.put("gameUserId", user.getGameUserId());
									paramsSubJson.put("needPresentNickname", user.getNeedPresentNickname());
									paramsArray.put(paramsSubJson);
								}
								// params is a JSON array here rather than the object used by other
								// successes, so the Unity handler parses this reply differently.
								json.put("params", paramsArray);
							}catch (JSONException e){
								KTLog.e(TAG,"onLeaderboardReqSuccess failed", e);
							}
							unitySendMessage(callbackObj, callbackMethod, json.toString());
						}else{
							KTLog.w(TAG,"enter friendList, callback is null");
						}
					}else{
						KTLog.d(TAG,"enter friendList, C++ Platform");
						Activity sOwner = (Activity)ElmeTiaCore.getContext();
						Tools.runOnGLThread(sOwner, new Runnable() {
							public void run() {
								dispatchEvent2C4KTFriendship(FriendList, isSuccess, users,null);
							}
						});
					}
				}else {
					if (isPlatformUnity()){
						KTLog.d(TAG,"enter friendList, Unity Platform, callbackObj = " + callbackObj + "; callbackMethod = " + callbackMethod );
						if ((callbackObj != null) && (callbackMethod != null)){
							KTLog.d(TAG,"friendList dispatch paginator");
							JSONObject json = new JSONObject();
							try{
								json.put("what", Error);
								JSONObject paramsJson = new JSONObject();
			
								paramsJson.put("code", error.code);
								paramsJson.put("description", error.description);
								json.put("params", paramsJson);
							}catch (JSONException e){
								KTLog.e(TAG,"onDispatchRewards failed", e);
							}
		
							unitySendMessage(callbackObj, callbackMethod, json.toString());
						}else{
							KTLog.w(TAG,"enter friendList, callback is null");
						}
					}else{
						KTLog.d(TAG,"enter friendList, C++ Platform");
						Activity sOwner = (Activity)ElmeTiaCore.getContext();
						Tools.runOnGLThread(sOwner, new Runnable() {
							public void run() {
								// On failure the object slot is null, and only error carries
								// detail.
								dispatchEvent2C4KTFriendship(FriendList, isSuccess, null,error);
							}
						});
					}
				}
			}
		});
	}
	//End Friendship
	
	//Account Management
	public static void setLoginStatusChangedListener(final String callbackObj,final String callbackMethod){
		// Registers the login-state listener. Each change produces one payload on the route the
		// flag selects at that moment.
		KTAccountManager.setLoginStatusChangedListener(new KTAccountManager.OnLoginStatusChangedListener() {	
			@Override
			public void onLoginStatusChanged(boolean isLoggedIn, final KTUser user) {
				if (isPlatformUnity()){
					KTLog.d(TAG,"enter setLoginStatusChangedListerer, Unity Platform, callbackObj = " + callbackObj + "; callbackMethod = " + callbackMethod );
					if ((callbackObj != null) && (callbackMethod != null)){
						KTLog.d(TAG,"setLoginStatusChangedListerer dispatch paginator");
						JSONObject json = new JSONObject();
						try{
							json.put("what", LoginStatusChanged);
							JSONObject paramsJson = new JSONObject();
							paramsJson.put("isLogin", isLoggedIn);
							// User fields are read only when isLoggedIn is true, so a logged-out
							// callback with a null user does not fail the Unity path.
							if(isLoggedIn){
								paramsJson.put("userId", user.getUserId());
								paramsJson.put("headerUrl", user.getHeaderUrl());
								paramsJson.put("nickname", user.getNickname());
								paramsJson.put("gender", user.getGender());
								paramsJson.put("city", user.getCity());
								paramsJson.put("score", user.getScore());
								paramsJson.put("rank", user.getRank());
								paramsJson.put("snsUserId", user.getSnsUserId());
								paramsJson.put("loginType", user.getLoginType());
								paramsJson.put("gameUserId", user.getGameUserId());
								paramsJson.put("needPresentNickname", user.getNeedPresentNickname());
							}else{
								// With a null value, JSONObject.put stores nothing, so the
								// logged-out payload is {"what":100,"params":{"isLogin":false}}.
								paramsJson.put("userId", null);
							}
							json.put("params", paramsJson);
						}catch (JSONException e){
							KTLog.e(TAG,"onLeaderboardReqSuccess failed", e);
						}
	
						unitySendMessage(callbackObj, callbackMethod, json.toString());
					}else{
						KTLog.w(TAG,"enter setLoginStatusChangedListerer, callback is null");
					}
				}else{
					KTLog.d(TAG,"enter setLoginStatusChangedListerer, C++ Platform");
					Activity sOwner = (Activity)ElmeTiaCore.getContext();
					Tools.runOnGLThread(sOwner, new Runnable() {
						public void run() {
							// Native code gets true and the user whatever isLoggedIn is, so the
							// login flag is not passed down this route.
							dispatchEvent2C4KTAccountmanager(LoginStatusChanged, true, user,null);
						}
					});
				}
			}
		});
	}
	
	/**
	 * Shows the login view. closeable is forwarded unchanged, and the outcome returns through
	 * KTLoginListener.
	 */
	public static void showLoginView(boolean closeable,final String callbackObj,final String callbackMethod){
		KTLog.d(TAG, "enter showLoginView, closeable = "+closeable);
		KTAccountManager.showLoginView(closeable,new KTAccountManager.KTLoginListener() {	
			@Override
			public void onLoginResult(boolean isSuccess, final KTUser user, KTError error) {
				if(isSuccess){
					if (isPlatformUnity()){
						KTLog.d(TAG,"enter showLoginView, Unity Platform, callbackObj = " + callbackObj + "; callbackMethod = " + callbackMethod );
						if ((callbackObj != null) && (callbackMethod != null)){
							KTLog.d(TAG,"showLoginView dispatch paginator");
							JSONObject json = new JSONObject();
							try{
								json.put("what", LoginViewLogin);
								JSONObject userInfo = new JSONObject();
								JSONObject paramsJson = new JSONObject();
								
								// user must be non-null on success, because all eleven fields are
								// read from it directly.
								paramsJson.put("userId", user.getUserId());
								paramsJson.put("headerUrl", user.getHeaderUrl());
								paramsJson.put("nickname", user.getNickname());
								paramsJson.put("gender", user.getGender());
								paramsJson.put("city", user.getCity());
								paramsJson.put("score", user.getScore());
								paramsJson.put("rank", user.getRank());
								paramsJson.put("snsUserId", user.getSnsUserId());
								paramsJson.put("loginType", user.getLoginType());
								paramsJson.put("gameUserId", user.getGameUserId());
								paramsJson.put("needPresentNickname", user.getNeedPresentNickname());
								json.put("params", paramsJson);
								JSONObject requestInfoJson = new JSONObject();
								// requestInfo.userId comes from the returned user, so it
								// duplicates params.userId.
								requestInfoJson.put("userId", user.getUserId());
								json.put("requestInfo", requestInfoJson);
							}catch (JSONException e){
								KTLog.e(TAG,"showLoginView failed", e);
							}
		
							unitySendMessage(callbackObj, callbackMethod, json.toString());
						}else{
							KTLog.w(TAG,"enter showLoginView, callback is null");
						}
					}else{
						KTLog.d(TAG,"enter showLoginView, C++ Platform");
						Activity sOwner = (Activity)ElmeTiaCore.getContext();
						Tools.runOnGLThread(sOwner, new Runnable() {
							public void run() {
								// Native success hard-codes true and passes the KTUser.
								dispatchEvent2C4KTAccountmanager(LoginViewLogin, true, user,null);
							}
						});
					}
				}else{
					if (isPlatformUnity()){
						KTLog.d(TAG,"enter showLoginView, Unity Platform, callbackObj = " + callbackObj + "; callbackMethod = " + callbackMethod );
						if ((callbackObj != null) && (callbackMethod != null)){
							KTLog.d(TAG,"showLoginView dispatch paginator");
							JSONObject json = new JSONObject();
							try{
								json.put("what", Error);
								JSONObject paramsJson = new JSONObject();
			
								paramsJson.put("code", error.code);
								paramsJson.put("description", error.description);
								// This failure payload has no requestInfo, only the KTError code
								// and description.
								json.put("params", paramsJson);
							}catch (JSONException e){
								KTLog.e(TAG,"onLoginFailed failed", e);
							}
		
							unitySendMessage(callbackObj, callbackMethod, json.toString());
						}else{
							KTLog.w(TAG,"enter LoginViewLogin, callback is null");
						}
					}else{
						KTLog.d(TAG,"enter LoginViewLogin, C++ Platform");
						Activity sOwner = (Activity)ElmeTiaCore.getContext();
						Tools.runOnGLThread(sOwner, new Runnable() {
							public void run() {
								// Failure sends false and a null object, so only error describes
								// the problem.
								dispatchEvent2C4KTAccountmanager(LoginViewLogin, false, null,error);
							}
						});
					}
				}
			}
		});
	}
	
	/**
	 * Fetches a profile by user id. Success and failure both echo the callback's userId in
	 * requestInfo.
	 */
	public static void userProfile(final String userId,final String callbackObj,final String callbackMethod){
		KTLog.d(TAG, "enter userProfile, userId = "+userId);
		KTAccountManager.userProfile(userId,new KTAccountManager.OnGetUserInfoListener() {
			
			@Override
			public void onGetUserInfoResult(boolean isSuccess, String userId,
					final KTUser user, KTError error) {
				if (isSuccess){
					if (isPlatformUnity()){
						KTLog.d(TAG,"enter userProfile, Unity Platform, callbackObj = " + callbackObj + "; callbackMethod = " + callbackMethod );
						if ((callbackObj != null) && (callbackMethod != null)){
							KTLog.d(TAG,"userProfile dispatch paginator");
							JSONObject json = new JSONObject();
							try{
								json.put("what", UserProfile);
								JSONObject userInfo = new JSONObject();
								JSONObject paramsJson = new JSONObject();
								
								paramsJson.put("userId", user.getUserId());
								paramsJson.put("headerUrl", user.getHeaderUrl());
								paramsJson.put("nickname", user.getNickname());
								paramsJson.put("gender", user.getGender());
								paramsJson.put("city", user.getCity());
								paramsJson.put("score", user.getScore());
								paramsJson.put("rank", user.getRank());
								paramsJson.put("snsUserId", user.getSnsUserId());
								paramsJson.put("loginType", user.getLoginType());
								paramsJson.put("gameUserId", user.getGameUserId());
								paramsJson.put("needPresentNickname", user.getNeedPresentNickname());
								json.put("params", paramsJson);
								JSONObject requestInfoJson = new JSONObject();
								// userId is the callback parameter, which shadows the outer
								// argument of the same name.
								requestInfoJson.put("userId", userId);
								json.put("requestInfo", requestInfoJson);
							}catch (JSONException e){
								KTLog.e(TAG,"onGetUserInfoResult failed", e);
							}
		
							unitySendMessage(callbackObj, callbackMethod, json.toString());
						}else{
							KTLog.w(TAG,"enter userProfile, callback is null");
						}
					}else{
						KTLog.d(TAG,"enter userProfile, C++ Platform");
						Activity sOwner = (Activity)ElmeTiaCore.getContext();
						Tools.runOnGLThread(sOwner, new Runnable() {
							public void run() {
								// Success sends the KTUser, while failure below sends the userId
								// string, so the object's type follows isSuccess.
								dispatchEvent2C4KTAccountmanager(UserProfile, true, user,null);
							}
						});
					}
				}else{
					if (isPlatformUnity()){
						KTLog.d(TAG,"enter userProfile, Unity Platform, callbackObj = " + callbackObj + "; callbackMethod = " + callbackMethod );
						if ((callbackObj != null) && (callbackMethod != null)){
							KTLog.d(TAG,"userProfile dispatch paginator");
							JSONObject json = new JSONObject();
							try{
								json.put("what", Error);
								JSONObject paramsJson = new JSONObject();
			
								paramsJson.put("code", error.code);
								paramsJson.put("description", error.description);
								json.put("params", paramsJson);
								
								JSONObject requestInfoJson = new JSONObject();
								requestInfoJson.put("userId", userId);
								json.put("requestInfo", requestInfoJson);
							}catch (JSONException e){
								KTLog.e(TAG,"onDispatchRewards failed", e);
							}
		
							unitySendMessage(callbackObj, callbackMethod, json.toString());
						}else{
							KTLog.w(TAG,"enter userProfile, callback is null");
						}
					}else{
						KTLog.d(TAG,"enter userProfile, C++ Platform");
						Activity sOwner = (Activity)ElmeTiaCore.getContext();
						Tools.runOnGLThread(sOwner, new Runnable() {
							public void run() {
								// The native failure call passes isSuccess, which is false in this
								// branch, with the id and error.
								dispatchEvent2C4KTAccountmanager(UserProfile, isSuccess, userId,error);
							}
						});
					}
				}
			}
		});
	}
	
	/**
	 * Requests a nickname change. The callback's nickname, not the argument, is echoed in
	 * requestInfo under the key nickName with a capital N.
	 */
	public static void setNickName(String nickname,final String callbackObj,final String callbackMethod){
		KTLog.d(TAG, "enter setNickName, nickname = "+nickname);
		KTAccountManager.setNickname(nickname,new KTAccountManager.OnSetNicknameListener() {
			
			@Override
			public void onSetNicknameResult(boolean isSuccess, final String nickname,
					final KTUser user, KTError error) {
				if (isSuccess){
					if (isPlatformUnity()){
						KTLog.d(TAG,"enter setNickName, Unity Platform, callbackObj = " + callbackObj + "; callbackMethod = " + callbackMethod );
						if ((callbackObj != null) && (callbackMethod != null)){
							KTLog.d(TAG,"setNickName dispatch paginator");
							JSONObject json = new JSONObject();
							try{
								json.put("what", SetNickName);
								JSONObject userInfo = new JSONObject();
								JSONObject paramsJson = new JSONObject();
								
								paramsJson.put("userId", user.getUserId());
								paramsJson.put("headerUrl", user.getHeaderUrl());
								paramsJson.put("nickname", user.getNickname());
								paramsJson.put("gender", user.getGender());
								paramsJson.put("city", user.getCity());
								paramsJson.put("score", user.getScore());
								paramsJson.put("rank", user.getRank());
								paramsJson.put("snsUserId", user.getSnsUserId());
								paramsJson.put("loginType", user.getLoginType());
								paramsJson.put("gameUserId", user.getGameUserId());
								paramsJson.put("needPresentNickname", user.getNeedPresentNickname());
								json.put("params", paramsJson);
								JSONObject requestInfoJson = new JSONObject();
								// Keep the key spelling as is: nickName here, while the user's own
								// field in params is nickname.
								requestInfoJson.put("nickName", nickname);
								json.put("requestInfo", requestInfoJson);
							}catch (JSONException e){
								KTLog.e(TAG,"setNickName failed", e);
							}
		
							unitySendMessage(callbackObj, callbackMethod, json.toString());
						}else{
							KTLog.w(TAG,"enter setNickName, callback is null");
						}
					}else{
						KTLog.d(TAG,"enter setNickName, C++ Platform");
						Activity sOwner = (Activity)ElmeTiaCore.getContext();
						Tools.runOnGLThread(sOwner, new Runnable() {
							public void run() {
								// Success sends the updated user. Failure below sends the nickname
								// string instead.
								dispatchEvent2C4KTAccountmanager(SetNickName, isSuccess, user,null);
							}
						});
					}
				}else{
					if (isPlatformUnity()){
						KTLog.d(TAG,"enter setNickName, Unity Platform, callbackObj = " + callbackObj + "; callbackMethod = " + callbackMethod );
						if ((callbackObj != null) && (callbackMethod != null)){
							KTLog.d(TAG,"setNickName dispatch paginator");
							JSONObject json = new JSONObject();
							try{
								json.put("what", Error);
								JSONObject paramsJson = new JSONObject();
			
								paramsJson.put("code", error.code);
								paramsJson.put("description", error.description);
								json.put("params", paramsJson);
								
								JSONObject requestInfoJson = new JSONObject();
								requestInfoJson.put("nickName", nickname);
								json.put("requestInfo", requestInfoJson);
							}catch (JSONException e){
								KTLog.e(TAG,"setNickName failed", e);
							}
		
							unitySendMessage(callbackObj, callbackMethod, json.toString());
						}else{
							KTLog.w(TAG,"enter setNickName, callback is null");
						}
					}else{
						KTLog.d(TAG,"enter setNickName, C++ Platform");
						Activity sOwner = (Activity)ElmeTiaCore.getContext();
						Tools.runOnGLThread(sOwner, new Runnable() {
							public void run() {
								// Native failure passes the callback's nickname string and the
								// error.
								dispatchEvent2C4KTAccountmanager(SetNickName, isSuccess, nickname,error);
							}
						});
					}
				}
			}
		});
	}
	
	/**
	 * Logs in as a game user id. Both outcomes echo the callback's gameUserId in requestInfo, and
	 * the native path sends the user on success and the id string on failure.
	 */
	public static void loginWithGameUser(String gameUserId,final String callbackObj,final String callbackMethod){
		KTLog.d(TAG, "enter loginWithGameUser, gameUserId = "+gameUserId);
		KTAccountManager.loginWithGameUser(gameUserId,new KTAccountManager.KTGameUserLoginListener() {
			
			@Override
			public void onLoginResult(boolean isSuccess, final String gameUserId,
					final KTUser user, KTError error) {
				if (isSuccess){
					if (isPlatformUnity()){
						KTLog.d(TAG,"enter loginWithGameUser, Unity Platform, callbackObj = " + callbackObj + "; callbackMethod = " + callbackMethod );
						if ((callbackObj != null) && (callbackMethod != null)){
							KTLog.d(TAG,"loginWithGameUser dispatch paginator");
							JSONObject json = new JSONObject();
							try{
								json.put("what", LoginWithGame);
								JSONObject userInfo = new JSONObject();
								JSONObject paramsJson = new JSONObject();
								
								paramsJson.put("userId", user.getUserId());
								paramsJson.put("headerUrl", user.getHeaderUrl());
								paramsJson.put("nickname", user.getNickname());
								paramsJson.put("gender", user.getGender());
								paramsJson.put("city", user.getCity());
								paramsJson.put("score", user.getScore());
								paramsJson.put("rank", user.getRank());
								paramsJson.put("snsUserId", user.getSnsUserId());
								paramsJson.put("loginType", user.getLoginType());
								paramsJson.put("gameUserId", user.getGameUserId());
								paramsJson.put("needPresentNickname", user.getNeedPresentNickname());
								json.put("params", paramsJson);
								JSONObject requestInfoJson = new JSONObject();
								requestInfoJson.put("gameUserId", gameUserId);
								json.put("requestInfo", requestInfoJson);
							}catch (JSONException e){
								KTLog.e(TAG,"loginWithGameUser failed", e);
							}
		
							unitySendMessage(callbackObj, callbackMethod, json.toString());
						}else{
							KTLog.w(TAG,"enter loginWithGameUser, callback is null");
						}
					}else{
						KTLog.d(TAG,"enter loginWithGameUser, C++ Platform");
						Activity sOwner = (Activity)ElmeTiaCore.getContext();
						Tools.runOnGLThread(sOwner, new Runnable() {
							public void run() {
								// Native success hard-codes true and passes the KTUser.
								dispatchEvent2C4KTAccountmanager(LoginWithGame, true, user,null);
							}
						});
					}
				}else{
					if (isPlatformUnity()){
						KTLog.d(TAG,"enter loginWithGameUser, Unity Platform, callbackObj = " + callbackObj + "; callbackMethod = " + callbackMethod );
						if ((callbackObj != null) && (callbackMethod != null)){
							KTLog.d(TAG,"loginWithGameUser dispatch paginator");
							JSONObject json = new JSONObject();
							try{
								json.put("what", Error);
								JSONObject paramsJson = new JSONObject();
			
								paramsJson.put("code", error.code);
								paramsJson.put("description", error.description);
								json.put("params", paramsJson);
								
								JSONObject requestInfoJson = new JSONObject();
								requestInfoJson.put("gameUserId", gameUserId);
								json.put("requestInfo", requestInfoJson);
							}catch (JSONException e){
								KTLog.e(TAG,"loginWithGameUser failed", e);
							}
		
							unitySendMessage(callbackObj, callbackMethod, json.toString());
						}else{
							KTLog.w(TAG,"enter loginWithGameUser, callback is null");
						}
					}else{
						KTLog.d(TAG,"enter loginWithGameUser, C++ Platform");
						Activity sOwner = (Activity)ElmeTiaCore.getContext();
						Tools.runOnGLThread(sOwner, new Runnable() {
							public void run() {
								// Native failure passes the game user id string and the error.
								dispatchEvent2C4KTAccountmanager(LoginWithGame, isSuccess, gameUserId,error);
							}
						});
					}
				}
			}
		});
	}
	
	/**
	 * Returns KTAccountManager's answer directly to the Java caller, without using either route.
	 */
	public static boolean isLoggedIn(){
		KTLog.d(TAG, "enter isLoggedIn");
		return KTAccountManager.isLoggedIn();
	}
	
	/**
	 * Forwards directly and registers no callback of its own.
	 */
	public static void logout(){
		KTLog.d(TAG, "enter logout");
		KTAccountManager.logout();
	}
	
	/**
	 * Returns the KTUser from KTAccountManager to the Java caller. Nothing is sent to Unity or
	 * native code.
	 */
	public static KTUser currentAccount(){
		KTLog.d(TAG, "enter currentAccount");
		return KTAccountManager.currentAccount();
	}
	//End Account Management
}
