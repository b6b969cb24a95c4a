/*
 * Public static entry point for the community SDK, holding no state of its own beyond a log tag.
 * Each method hands its call to one internal class: ElmeTiaCore for setup, lifecycle and data
 * calls, CommunityController for rotation, visibility and most callbacks, and EventTracker,
 * MessageStatusManager, ShareActions or BaseInfo for the rest. The nested interfaces are the
 * callback types the host app implements and registers through the setter methods here.
 */
package com.elmetia.open;

import android.content.Context;

import com.lanvotec.util.KTLog;
import com.elmetia.community.topic.ShareActions;
import com.elmetia.core.CommunityController;
import com.elmetia.core.ElmeTiaCore;
import com.elmetia.core.MessageStatusManager;
import com.elmetia.core.page.EventTracker;
import com.elmetia.forum.BaseInfo;

import java.util.ArrayList;

public class ElmeTia {

	private static final String TAG = "Lanvotec";

	/**
	 * 判断社区是否可用
	 *
	 * @return 是否可用
	 */
	public static final boolean isEnabled() {
		KTLog.d(TAG, "enter isEnabled");
		// The result comes straight from BaseInfo.isEnabled; the log line before it only records
		// that the check ran.
		return BaseInfo.isEnabled();
	}

	/**
	 * SDK数据请求
	 */
	public static void update() {
		// The call made here is ElmeTiaCore.pauseDataQuery, which is what runs whenever the host
		// app calls update.
		ElmeTiaCore.pauseDataQuery();
	}

	/**
	 * 显示KTPlay
	 */
	public static final void show() {
		// The call made here is ElmeTiaCore.flushCaches, which is what runs whenever the host app
		// calls show.
		ElmeTiaCore.flushCaches();
	}

	/**
	 * 显示兑换界面
	 */
	public static void showRedemptionView() {
		ElmeTiaCore.resetSession();
	}

	/**
	 * 判断KTPlay是否已经显示
	 *
	 * @return 是否已经显示
	 */
	public static final boolean isShowing() {
		KTLog.d(TAG, "enter isShowing");
		// This reads the static field CommunityController.flagReset directly rather than calling a
		// method, so the answer is whatever that field holds at the moment of the call.
		return CommunityController.flagReset;
	}

	/**
	 * 关闭KTPlay
	 */
	public static final void dismiss() {
		KTLog.d(TAG, "enter dismiss");
		EventTracker.dismiss();
	}

	/**
	 * 显示插屏通知
	 */
	public static final void showInterstitialNotification() {
		// The call made here is ElmeTiaCore.resumeDataQuery, which is what runs whenever the host
		// app calls showInterstitialNotification.
		ElmeTiaCore.resumeDataQuery();
	}

	/**
	 * 设置是否开启通知
	 */
	public static final void setNotificationEnabled(boolean enable) {
		MessageStatusManager.setEnabled(enable);
	}

	/**
	 * 旋转截屏并分享面板
	 *
	 * @param degrees
	 *            需要设置多少度
	 */
	public static void setScreenshotRotation(float degrees) {
		CommunityController.setRotation(degrees);
		// The warning-level log goes to its own "ElmeTiaCallStack" tag and is written only after
		// the rotation has been passed on.
		KTLog.w("ElmeTiaCallStack", "set Lanvotec ScreenshotRotation");
	}

	/**
	 * 设置KTPlay可用回调
	 */
	public static void setOnAvailabilityChangedListener(OnAvailabilityChangedListener listener) {
		// Unlike the other listener setters, the availability listener is handed to ElmeTiaCore
		// statically rather than to the CommunityController instance.
		ElmeTiaCore.setAvailabilityListener(listener);
	}

    /**
     * 发放奖励回调
     */
    public static void setOnDispatchRewardsListener(OnDispatchRewardsListener listener) {
        // The rewards, appear, disappear, status and deep-link setters all store their listener on
        // the single instance returned by CommunityController.getInstance().
        CommunityController.getInstance().setRewardsListener(listener);
    }

	/**
	 * 打开KTPlay界面回调
	 */
	public static void setOnAppearListener(OnAppearListener listener) {
		CommunityController.getInstance().setAppearListener(listener);
	}

	/**
	 * 关闭社区回调
	 */
	public static void setOnDisappearListener(OnDisappearListener listener) {
		CommunityController.getInstance().setDisappearListener(listener);
	}

	/**
	 * KTPlay弹出页面状态回调
	 */
	public static void setOnActivityStatusChangedListener(OnActivityStatusChangedListener listener) {
		CommunityController.getInstance().setStatusChangedListener(listener);
	}

	/**
	 * 设置DeepLink回调
	 */
	public static void setOnDeepLinkListener(OnDeepLinkListener listener) {
		CommunityController.getInstance().setDeepLinkListener(listener);
	}

	/**
	 * 用户截屏分享到KT
	 *
	 * @param text 分享信息内容
	 */
	public static void shareScreenshotToKT(String text) {
		ShareActions.shareScreenshot(text);
	}

	/**
	 * 图片分享到KT
	 *
	 * @param filePath 图片存储路径
	 * @param text 分享信息内容
	 */
	public static void shareImageToKT(String filePath, String text) {

		// The file path and text are passed on unchanged; no check here that the file exists.
		ShareActions.shareImage(filePath, text);
	}


	/**
	 * 初始化KT Play配置参数
	 */
	public static void startWithAppKey(Context context, String appKey, String appSecret) {
		// Forwards the context and credentials unchanged to ElmeTiaCore.init.
		ElmeTiaCore.init(context, appKey, appSecret);
	}

	public static void onResume(Context context) {
		// Forwards the lifecycle event with the caller's Context to ElmeTiaCore. onPause below does
		// the same.
		ElmeTiaCore.onResume(context);
	}

	public static void onPause(Context context) {
		ElmeTiaCore.onPause(context);
	}




	/**
	 * KTPlay可用状态回调
	 */
	public interface OnAvailabilityChangedListener {
		void onAvailabilityChanged(boolean isAvailable);
	}

	public interface OnAppearListener {
        void onAppear();
    }


	public interface OnDisappearListener {
		void onDisappear();
	}

	public interface OnDeepLinkListener {
		void onDeepLink(String param);
	}

	public interface OnActivityStatusChangedListener {
		void onActivityChanged(boolean bOpen);
	}

    /**
     * 发放奖励回调
     */
    public interface OnDispatchRewardsListener {
        /**
         * The rewards arrive together as one list of KTRewardItem in a single call.
         */
        void onDispatchRewards(ArrayList<KTRewardItem> rewards);
    }
}
