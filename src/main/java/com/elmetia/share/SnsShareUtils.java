/*
 * Shares a status through the KTSNS plugin and reports the outcome. share logs a start event, then
 * reads the plugin's image.path.type and image.type properties. These decide whether the image
 * goes as a URL, a cached file path or a loaded bitmap, and whether it is the caller's image at
 * 320x480 or the app icon at 60x60. One callback handles every post: success logs an event, shows
 * a toast and may request a share reward, while failure maps the error code to a toast.
 */
package com.elmetia.share;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.lanvotec.imagecache.ImageCache;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.KTPluginExecutor;
import com.lanvotec.plugin.sns.KTSNS;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.SysUtils;
import com.lanvotec.util.bitmap.ImageLoadListener;
import com.elmetia.analytics.Analytics;
import com.elmetia.core.CommunityController;
import com.elmetia.core.ElmeTiaCore;
import com.elmetia.core.NotificationPuller;
import com.elmetia.core.api.ApiClient;
import com.elmetia.forum.BaseInfo;
import com.elmetia.forum.GameRewardStatus;
import com.elmetia.image.ImageLoader;
import com.elmetia.res.ids.StringIds;
import com.elmetia.tools.DefaultIconImage;
import com.elmetia.tools.ToolUtils;

import java.util.HashMap;

public class SnsShareUtils {

	/**
	 * Posts a status to the given SNS, handing the image over as a URL, a cached
	 * file path or a bitmap, whichever the SNS plugin asks for.
	 */
	public static void share(final String snsType, final String target, final Object imageObjData,
			final ShareOptions shareOptions) {
		final String statusText = shareOptions.statusText;
		CommunityController.setRotationLocked(true);

		HashMap<String, String> attr = new HashMap<String, String>();
		attr.put("sns", target);
		
		String imgString = null;
		byte[] imgBytes = null;
		// Only a String image feeds the branches below; any other value leaves imgString null,
		// which selects the icon or no-image branches.
		if(imageObjData instanceof String) {
			imgString = (String)imageObjData;
		}
		if(imageObjData instanceof byte[]) {
			imgBytes = (byte[]) imageObjData;
		}

		Analytics.logEvent(ElmeTiaCore.getContext(), shareOptions.startEventId, attr);
		// The core context must be an Activity here, else the cast throws; the failure callback
		// also uses it to load strings.
		Activity activity = (Activity) ElmeTiaCore.getContext();
		
		KTPluginExecutor.Callback snsCallback = new KTPluginExecutor.Callback() {
			@Override
			public void onExecutionSuccess(Object result) {
				HashMap<String, String> attr = new HashMap<String, String>();
				attr.put("sns", target);
				Analytics.logEvent(ElmeTiaCore.getContext(), shareOptions.successEventId, attr);
				ToolUtils.showToast(StringIds.shareSucceeded);
				// With rewardOnSuccess set, the server is asked about the shared-content reward,
				// and a reward that is present starts a NotificationPuller query; a failed request
				// is only logged.
				if(shareOptions.rewardOnSuccess){
					ApiClient.getSharedContent(new KTNetRequestListener() {
						@Override
						public void onNetRequestComplete(KTNetRequest req, boolean isSuc, Object modelList, Object condObj) {
							if(isSuc){
								GameRewardStatus reward = (GameRewardStatus)modelList;
								if(reward.hasReward){
									NotificationPuller.getInstance().startQuery();
								}
							}else{
								KTLog.d("KTSNSUtils", "request reward to sns share fail");
							}
						}
					});
				}
			}

			@Override
			public void onExecutionFailure(KTPluginError error) {
				// Each listed code gets its own toast, and 11001 formats the SNS's localized name
				// into its message; any other code gets the generic share-failed toast.
				switch (error.code) {
				case 11001: {
					String msg = activity.getString(StringIds.snsClientMissing);
					msg = String.format(ToolUtils.formatPlaceholders(msg), KTSNS.localizedName(
							activity, snsType, null));
					ToolUtils.showToast(msg);
					break;
				}
				case 11005: {
					ToolUtils.showToast(StringIds.shareFailed);
					break;
				}
				case 11008: {
					ToolUtils.showToast(StringIds.shareNotPermitted);
					break;
				}
				case 11009: {
					ToolUtils.showToast(StringIds.shareDuplicated);
					break;
				}
				default: {
					ToolUtils.showToast(StringIds.shareFailed);
					break;
				}
				}
			}
		};
		String title = BaseInfo.appName;
		String url = BaseInfo.appDownloadUrl;
		
		// Both properties come from the plugin for this snsType; an empty image.path.type skips to
		// the final two branches.
		String contentType = (String) KTSNS.getProperty(activity,snsType, "image.type");
		String imageType = (String) KTSNS.getProperty(activity,snsType, "image.path.type");
		
		String defaultIconUrl = BaseInfo.appIconUrl;
		
		if(!TextUtils.isEmpty(imageType)) {
			if("url".equals(imageType)) {

				// A caller image is resized to 320x480 and passed as a URL; without one, the 60x60
				// app icon URL is used, or no image if the icon URL is empty.
				if("photo".equals(contentType) && imgString != null) {
					imgString = DefaultIconImage.buildSizedUrl(imgString, 320, 480);
					KTSNS.postStatus(activity,snsType, target, title, statusText, imgString, url, snsCallback);
				} else {
					//default the application icon
					if(!TextUtils.isEmpty(defaultIconUrl)) {
						defaultIconUrl = DefaultIconImage.buildSizedUrl(defaultIconUrl, 60, 60);
						KTLog.d("KTSNSUtils", "appIconUrl ="+defaultIconUrl);
						KTSNS.postStatus(activity,snsType, target, title, statusText, defaultIconUrl, url, snsCallback);
					} else {
						KTSNS.postStatus(activity, snsType, target, title, statusText, null, url, snsCallback);
					}
				}
			} else if("path".equals(imageType)) {
				// The path form needs a local file: the resized URL is looked up in ImageCache,
				// and the post is made only when a cached path exists.
				if("photo".equals(contentType) && imgString != null) {
					String imagePath = null;
					imgString = DefaultIconImage.buildSizedUrl(imgString, 320, 480);
					imagePath = ImageCache.getCachedImagePath(imgString);
					if(imagePath != null) {
						KTSNS.postStatus(activity,snsType, target, title, statusText, imagePath, url, snsCallback);
					}
				} else {
					// For the icon, a cached file is posted at once; otherwise the icon is loaded
					// first and the cache is checked again afterwards.
					defaultIconUrl = DefaultIconImage.buildSizedUrl(defaultIconUrl, 60, 60);
					String imagePath = null;
					imagePath = ImageCache.getCachedImagePath(defaultIconUrl);
					if(!TextUtils.isEmpty(imagePath)) {
						KTSNS.postStatus(activity,snsType, target, title, statusText, imagePath, url, snsCallback);
					} else {
						ImageLoader.getIconCache().load(defaultIconUrl, new ImageLoadListener() {

							@Override
							public void onStart() {
							}

							@Override
							public void onLoaded(Bitmap bitmap) {
								String imagePath = null;
								if(bitmap != null) {
									// the cached file may show up a little after the bitmap is delivered
									int i = 0;
									// The check runs at most three times, with i going 0, 1, 2 and
									// a 500 ms sleep after each miss, so up to about 1.5 s passes
									// before posting; it rebuilds the same 60x60 icon URL from
									// BaseInfo.appIconUrl.
									while(i++<3) {
										imagePath = ImageCache.getCachedImagePath(DefaultIconImage.buildSizedUrl(BaseInfo.appIconUrl, 60, 60));
										if(!TextUtils.isEmpty(imagePath)) {
											break;
										}
										try{
											Thread.sleep(500);
										}catch (Exception e) {
										}
									}
								}
								// Posts even when the bitmap failed or the file never appeared, in
								// which case imagePath is null.
								KTSNS.postStatus(activity, snsType, target, title, statusText, imagePath, url, snsCallback);
							}
						});
					}
				}
			} else if("data".equals(imageType)) {
				// The data form passes a Bitmap; if loading the resized caller image fails, the
				// app's own icon from SysUtils is sent instead.
				if("photo".equals(contentType) && imgString != null) {
					imgString = DefaultIconImage.buildSizedUrl(imgString, 320, 480);
					ImageLoader.getIconCache().load(imgString, new ImageLoadListener() {

						@Override
						public void onStart() {
						}

						@Override
						public void onLoaded(Bitmap bitmap) {
							if (bitmap == null) {
								bitmap = SysUtils.loadAppIcon(activity);
							}
							KTSNS.postStatus(activity, snsType, target, title, statusText, bitmap, url, snsCallback);
						}
					});
				} else {
					
					// Same as above for the 60x60 icon URL, with the same app-icon fallback.
					defaultIconUrl = DefaultIconImage.buildSizedUrl(defaultIconUrl, 60, 60);

					ImageLoader.getIconCache().load(defaultIconUrl, new ImageLoadListener() {

						@Override
						public void onStart() {
						}

						@Override
						public void onLoaded(Bitmap bitmap) {
							if (bitmap == null) {
								bitmap = SysUtils.loadAppIcon(activity);
							}
							KTSNS.postStatus(activity, snsType, target, title, statusText, bitmap, url, snsCallback);
						}
					});
					
				}
			}
		} else if(imgString != null){
			// With no path type declared, a caller image goes as a cached file path and is posted
			// only when that file exists; otherwise the post carries no image.
			String imagePath = null;
			imgString = DefaultIconImage.buildSizedUrl(imgString, 320, 480);
			imagePath = ImageCache.getCachedImagePath(imgString);
			if(imagePath != null) {
				KTSNS.postStatus(activity,snsType, target, title, statusText, imagePath, url, snsCallback);
			}
		} else {
			KTSNS.postStatus(activity, snsType, target, title, statusText, null, url, snsCallback);
		}
	}
}
