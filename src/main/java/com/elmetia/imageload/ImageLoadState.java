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
	 * False while a load is running, so a second request is not stacked on top of it. Each load
	 * start counts, a success resets the count; with maxRetries at 3, counts 0 through 3 pass.
	 */
	public boolean canRetry() {
		return !isLoading() && retryCount <= maxRetries;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean isSuccess) {
		this.success = isSuccess;
		if (isSuccess) {
			retryCount = 0;
		}
	}

	public boolean isLoading() {
		return loading;
	}

	public void setLoading(boolean isLoading) {
		if (isLoading && !loading) {
			retryCount++;
		}
		this.loading = isLoading;
	}

	public void clearListener() {
		listener = null;
	}

}
