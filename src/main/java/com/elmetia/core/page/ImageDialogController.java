/*
 * Shows one image full screen over a near-opaque black background, with a spinning loading icon
 * until the bitmap is ready. The constructor takes raw bytes from the padding map and a file path
 * and URL from the intent, and onViewCreated uses the first of these that is present, in that
 * order. Bytes and files are decoded on a new thread and handed to the main looper, while URLs go
 * through BitmapLoader. A failed load shows a toast and closes the dialog through the manager.
 */
package com.elmetia.core.page;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.lanvotec.util.KTLog;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.controller.BaseController;
import com.elmetia.image.ImageLoader;
import com.elmetia.res.ids.DrawableIds;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.res.ids.ViewIds;
import com.elmetia.tools.DefaultIconImage;
import com.elmetia.tools.ToolUtils;
import com.elmetia.widget.YoMoveImage;

import java.util.HashMap;

public class ImageDialogController extends BaseController {

	private byte[] imageData;

	private String imageUrl;

	private String imagePath;

	public ImageDialogController(Context context, Intent intent, HashMap<String, Object> padding) {
		super(context, intent, padding);

		if (padding != null) {
			imageData = (byte[]) padding.get("image_data");
		}

		imageUrl = intent.getStringExtra("image_url");
		imagePath = intent.getStringExtra("image_path");
	}

	@Override
	protected int getLayoutId() {
		return LayoutIds.imageDialogLayout;
	}

	/**
	 * Static, so one rotation is built once and shared by every dialog instance.
	 */
	private static RotateAnimation spinAnimation;

	protected void startLoading(YoMoveImage imageView) {

		if (spinAnimation == null) {
			// Turns the loading icon around its own centre, 0 to 359 degrees every 1.5 seconds,
			// linearly and without end.
			spinAnimation = new RotateAnimation(0, 359, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
					0.5f);
			spinAnimation.setDuration(1500);
			spinAnimation.setRepeatCount(Animation.INFINITE);
			spinAnimation.setInterpolator(new LinearInterpolator());
		}
		imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		imageView.setAnimation(spinAnimation);
		imageView.setImageResource(DrawableIds.loadingIcon);
		spinAnimation.startNow();
	}

	@Override
	protected void onViewCreated(final Context context, View view) {
		super.onViewCreated(context, view);

		view.setBackgroundColor(Color.argb(245, 0, 0, 0));

		final YoMoveImage iv = (YoMoveImage) view.findViewById(ViewIds.imageView);
		// Starts with no bitmap; startLoading then sets the loading icon if a source is present.
		iv.setImageBitmap(null);
		// When the image view fires this listener, the dialog closes through the manager, unless
		// it is already destroyed.
		iv.setListener(new YoMoveImage.OnTickListener() {
			public void onTick() {
				if (isDestroyed()) {
					return;
				}

				getManager().destroy(context);
			}
		});

		if (imageData != null) {
			startLoading(iv);
			// Captured in a local so the thread keeps the array even after onDestroy nulls the
			// field.
			final byte[] data = imageData;
			// 加载本地图片
			new Thread() {
				public void run() {
					final Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
					// The handler is bound to the main looper, so the callback touches the views
					// on the UI thread even though it is created on the worker thread.
					Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
						public boolean handleMessage(Message msg) {
							iv.getAnimation().cancel();
							iv.setAnimation(null);

							Bitmap bm = (Bitmap) msg.obj;
							// A null bitmap means decoding failed; the toast and close are skipped
							// once the dialog is destroyed, but the spinner is stopped either way.
							if (bm == null) {
								if (!isDestroyed()) {
									ToolUtils.showToast(StringIds.loadFailed);
									getManager().destroy(context);
								}
								return false;
							}
							KTLog.d("LanvotecScreenshot",
									"Preview screenshot,size=" + bm.getWidth() + "x" + bm.getHeight());
							iv.setImageBitmap(bm);
							iv.setReady(true);
							return false;
						}
					});
					handler.obtainMessage(0, bitmap).sendToTarget();
				}
			}.start();
		} else if (imagePath != null) {
			startLoading(iv);
			// 加载本地图片
			new Thread() {
				public void run() {
					// Decodes the file on this worker thread, passing 1024 and 1024 as the size
					// arguments.
					final Bitmap bitmap = BitmapUtil.optimizeBitmap(imagePath, 1024, 1024);
					Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
						public boolean handleMessage(Message msg) {
							iv.getAnimation().cancel();
							iv.setAnimation(null);
							Bitmap bm = (Bitmap) msg.obj;
							if (bm == null) {
								if (!isDestroyed()) {
									ToolUtils.showToast(StringIds.loadFailed);
									getManager().destroy(context);
								}
								return false;
							}
							KTLog.d("LanvotecScreenshot",
									"Preview screenshot,size=" + bm.getWidth() + "x" + bm.getHeight());
							iv.setImageBitmap(bm);
							iv.setReady(true);
							return false;
						}
					});
					handler.obtainMessage(0, bitmap).sendToTarget();
				}
			}.start();
		} else if (imageUrl != null && imageUrl.length() > 0) {
			// 加载在线图片
			startLoading(iv);

			// Requests the image with 768 and 1024 as the size arguments to buildSizedUrl.
			String sizedUrl = DefaultIconImage.buildSizedUrl(imageUrl, 768, 1024);
			com.lanvotec.util.bitmap.BitmapLoader loader = new com.lanvotec.util.bitmap.BitmapLoader();
			loader.load(sizedUrl, new com.lanvotec.util.bitmap.ImageLoadListener() {
				public void onStart() {
				}

				public void onLoaded(final Bitmap bitmap) {
					// A result arriving after the dialog closed is dropped without touching the
					// views.
					if (isDestroyed()) {
						return;
					}

					if (bitmap != null) {
						iv.getAnimation().cancel();
						iv.setAnimation(null);
						iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
						iv.setImageBitmap(bitmap);
						iv.setReady(true);
					} else {
						ToolUtils.showToast(StringIds.loadFailed);
						getManager().destroy(context);
					}
				}
			});
		}

	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public int[] viewsHasClickEvent() {
		return null;
	}

	@Override
	public void onDestroy(Context context) {
		this.imageData = null;
		this.imagePath = null;
		this.imageUrl = null;

		// Also clears ImageLoader's cache before the base teardown.
		ImageLoader.clearCache();
		super.onDestroy(context);
	}

}
