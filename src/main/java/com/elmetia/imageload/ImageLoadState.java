package com.elmetia.imageload;

import com.lanvotec.util.bitmap.ImageLoadListener;

public class ImageLoadState {

	private boolean loading;
	private boolean success;
	private ImageLoadListener listener;

	private int retryCount;
	private int maxRetries = 3;

	public ImageLoadListener getListener() {
		return listener;
	}

	public void setListener(ImageLoadListener listener) {
		this.listener = listener;
	}

	/**
	 * False while a load is running, so a second request is not stacked on top of it. With
	 * maxRetries at 3, retryCount values 0 through 3 pass.
	 */
	public boolean canRetry() {
		return !isLoading() && retryCount <= maxRetries;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean isSuccess) {
		this.success = isSuccess;
	}

	public boolean isLoading() {
		return loading;
	}

	public void setLoading(boolean isLoading) {
		this.loading = isLoading;
	}

	public void clearListener() {
		listener = null;
	}

}
