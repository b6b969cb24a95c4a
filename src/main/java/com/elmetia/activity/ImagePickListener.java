package com.elmetia.activity;

import android.graphics.Bitmap;
import android.net.Uri;

/**
 * Receives a picked image.
 *
 */
public interface ImagePickListener {
	/**
	 * @param ktImage
	 *            the picked image
	 * @param previousSourcePicUrl
	 *            the uri of the source image
	 */
	void onImageSelected(Bitmap ktImage, Uri previousSourcePicUrl);
}
