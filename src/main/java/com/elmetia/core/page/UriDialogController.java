package com.elmetia.core.page;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.res.ids.StringIds;
import com.elmetia.res.ids.ViewIds;
import com.elmetia.tools.ToolUtils;
import com.elmetia.widget.YoMoveImage;

import java.util.HashMap;

/**
 * The image preview for an "image_path" given as a Uri (a picked or captured picture), read through
 * the ContentResolver. A String path is shown by ImageDialogController as before.
 */
public class UriDialogController extends ImageDialogController {

	private ContentResolver resolver;
	private Uri imageUri;

	public UriDialogController(Context context, ContentResolver resolver, Intent intent, HashMap<String, Object> padding) {
		super(context, intent, padding);
		this.resolver = resolver;
		// null when "image_path" holds a String
		Object extra = intent.getExtras() != null ? intent.getExtras().get("image_path") : null;
		this.imageUri = extra instanceof Uri ? (Uri) extra : null;
	}

	@Override
	protected void onViewCreated(final Context context, View view) {
		super.onViewCreated(context, view);
		if (imageUri == null) {
			return;
		}
		final YoMoveImage iv = (YoMoveImage) view.findViewById(ViewIds.imageView);
		startLoading(iv);
		final Uri uri = imageUri;
		final ContentResolver cr = resolver;
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread() {
			public void run() {
				// Decoded on a worker thread; the views are touched on the main looper.
				final Bitmap bitmap = BitmapUtil.optimizeBitmap(cr, uri, 1024, 1024);
				handler.post(new Runnable() {
					public void run() {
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
		}.start();
	}

	@Override
	public void onDestroy(Context context) {
		this.imageUri = null;
		this.resolver = null;
		super.onDestroy(context);
	}
}
