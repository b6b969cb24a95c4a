package com.elmetia.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.lanvotec.util.bitmap.BitmapUtil;

/**
 * Picks an image from the gallery, or shoots one with the camera ("Photograph", written to the Uri
 * in "path"), crops it square when "need_crop" is set, and hands it to ImagePickerHolder.listener:
 * the bitmap and its Uri, only the Uri with "path_only", or nulls when the user backs out. Then it
 * finishes.
 */
public class GetPhotoActivity extends Activity {

	private static final int REQUEST_PICK = 1;
	private static final int REQUEST_CAMERA = 2;
	private static final int REQUEST_CROP = 3;

	/** The longest side of a delivered bitmap, and the side of a cropped one. */
	private static final int MAX_SIZE = 512;

	private boolean needCrop;
	private boolean pathOnly;
	private Uri outputUri;
	private Uri pickedUri;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		needCrop = intent.getBooleanExtra("need_crop", false);
		pathOnly = intent.getBooleanExtra("path_only", false);
		outputUri = intent.getParcelableExtra("path");
		if (savedInstanceState != null) {
			return;
		}
		try {
			if (intent.getBooleanExtra("Photograph", false)) {
				Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				if (outputUri != null) {
					camera.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
				}
				startActivityForResult(camera, REQUEST_CAMERA);
			} else {
				Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
				pick.setType("image/*");
				startActivityForResult(pick, REQUEST_PICK);
			}
		} catch (ActivityNotFoundException e) {
			deliver(null, null);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK) {
			deliver(null, null);
			return;
		}
		switch (requestCode) {
		case REQUEST_PICK:
		case REQUEST_CAMERA:
			pickedUri = (requestCode == REQUEST_CAMERA || data == null || data.getData() == null) ? outputUri : data.getData();
			if (pickedUri == null) {
				deliver(null, null);
			} else if (needCrop) {
				startCrop();
			} else if (pathOnly) {
				deliver(null, pickedUri);
			} else {
				deliver(BitmapUtil.optimizeBitmap(getContentResolver(), pickedUri, MAX_SIZE, MAX_SIZE), pickedUri);
			}
			break;
		case REQUEST_CROP:
			Bitmap cropped = data != null ? (Bitmap) data.getParcelableExtra("data") : null;
			if (cropped == null) {
				cropped = BitmapUtil.optimizeBitmap(getContentResolver(), pickedUri, MAX_SIZE, MAX_SIZE);
			}
			deliver(cropped, pickedUri);
			break;
		default:
			break;
		}
	}

	/**
	 * Without a crop activity on the device, the picked image is delivered uncropped.
	 */
	private void startCrop() {
		Intent crop = new Intent("com.android.camera.action.CROP");
		crop.setDataAndType(pickedUri, "image/*");
		crop.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		crop.putExtra("crop", "true");
		crop.putExtra("aspectX", 1);
		crop.putExtra("aspectY", 1);
		crop.putExtra("outputX", MAX_SIZE);
		crop.putExtra("outputY", MAX_SIZE);
		crop.putExtra("return-data", true);
		try {
			startActivityForResult(crop, REQUEST_CROP);
		} catch (ActivityNotFoundException e) {
			deliver(BitmapUtil.optimizeBitmap(getContentResolver(), pickedUri, MAX_SIZE, MAX_SIZE), pickedUri);
		}
	}

	private void deliver(Bitmap bitmap, Uri uri) {
		ImagePickListener listener = ImagePickerHolder.listener;
		if (listener != null) {
			listener.onImageSelected(bitmap, uri);
		}
		finish();
	}
}
