package com.elmetia.imageload;

import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.lanvotec.util.bitmap.ImageLoadListener;
import com.lanvotec.util.bitmap.BitmapLoader;
import com.elmetia.core.ListItem;
import com.elmetia.res.ids.DrawableIds;

/**
 * Loads a bitmap through a BitmapLoader. The result is shown either by refreshing a list item's
 * adapter or by setting it on an ImageView; subclasses decide how the loading and cached states
 * look.
 */
public abstract class AbstractImageLoader {
	protected ImageView imageView;
	/**
	 * called when no usable cached bitmap was found
	 *
	 * @param imageSwitcher
	 */
	protected abstract void showLoadingState(View imageSwitcher);

	/**
	 * called with the cached bitmap
	 *
	 * @param imageSwitcher
	 */
	protected abstract void showBitmap(View imageSwitcher, Bitmap bitmap);

	/**
	 * called at the start of every load
	 *
	 * @param imageSwitcher
	 * @param isCached
	 *            true if image cached
	 */
	protected abstract void showHasCacheState(View imageSwitcher, boolean isCached);

	protected abstract ImageView getImageView(View imageSwitcher);

	private BitmapLoader iconsLoader;
	protected ImageLoadState loadState;
	private ImageLoadListener callback;
	private ListItem adapterItem;
	protected int placeholderResId;

	/**
	 * List item form: a finished load refreshes the item through its adapter.
	 */
	public AbstractImageLoader(ListItem adapterItem, BitmapLoader iconsLoader) {
		this.adapterItem = adapterItem;
		this.iconsLoader = iconsLoader;
		setupListener();
	}

	/**
	 * ImageView form: a finished load sets the bitmap on this view directly.
	 */
	public AbstractImageLoader(ImageView imageView, BitmapLoader iconsLoader) {
		this.imageView = imageView;
		this.iconsLoader = iconsLoader;
		setupListener();
	}

	public void setPlaceholderResId(int resId) {
		placeholderResId = resId;
	}

	protected int getPlaceholderResId() {
		// Zero or negative means unset. The default image is then chosen and stored.
		if (placeholderResId <= 0) {
			this.placeholderResId = DrawableIds.default_image;
		}
		return placeholderResId;
	}

	private void setupListener() {
		loadState = new ImageLoadState();
		loadState.setListener(new ImageLoadListener() {
			@Override
			public void onStart() {
				// After release, loadState and the other fields are null, so pending callbacks
				// must return here before touching them.
				if (released) return;
				if (callback != null) {
					callback.onStart();
				}
				loadState.setLoading(true);
			}

			@Override
			public void onLoaded(Bitmap bitmap) {
				if (released) return;
				if (callback != null) {
					callback.onLoaded(bitmap);
				}
				loadState.setLoading(false);
				// A null bitmap leaves success false and loading false, so canRetry lets a later
				// call try again.
				if (bitmap != null) {
					loadState.setSuccess(true);
					if (adapterItem != null) {
						// Without an adapter, the item is not refreshed and onImageLoaded is not
						// called.
						if (adapterItem.getListAdapter() != null) {
							adapterItem.getListAdapter().refreshItem(adapterItem.getOrderId());
							onImageLoaded();
						}
					} else {
						if (imageView != null) {
							Animation animation = imageView.getAnimation();
							if (animation != null) {
								// Any running animation is cleared before the bitmap is shown.
								imageView.setAnimation(null);
							}
							imageView.setImageBitmap(bitmap);
							onImageLoaded();
						}
					}
				}
			}
		});
	}

	protected void onImageLoaded() {
	}

	/**
	 * @param url
	 *            the url of network image
	 * @param imageSwitch
	 *            the view showing the image
	 * @return true if image cached
	 * @see #loadImage(String, View, boolean)
	 */
	public boolean loadImage(String url, View imageSwitch) {
		return loadImage(url, imageSwitch, true);
	}

	/**
	 * @param url
	 *            the url of network image
	 * @param imageSwitch
	 *            the view showing the image
	 * @return true if image cached
	 * @see #loadImageUnsized(String, View, boolean)
	 */
	public boolean loadImageNoResize(String url, View imageSwitch) {
		return loadImageUnsized(url, imageSwitch, true);
	}

	/**
	 *
	 * @param url
	 *            the url of the image to be loaded
	 * @param imageSwitch
	 *            the view showing the image
	 * @param isLoadFromNetOrSdCard
	 *            whether to start loading the image when it is not cached
	 * @return true if the image was found in the cache
	 */
	public boolean loadImage(String url, View imageSwitch, boolean isLoadFromNetOrSdCard) {
		return loadImageSized(url, 0, 0, imageSwitch, isLoadFromNetOrSdCard);
	}

	/**
	 * @param url
	 *            the url of the image to be loaded
	 * @param maxW
	 *            the max width of the loaded bitmap
	 * @param maxH
	 *            the max height of the loaded bitmap
	 * @param imageSwitch
	 *            the view showing the image
	 * @param isLoadFromNetOrSdCard
	 *            whether to start loading the image when it is not cached
	 * @return true if the image was found in the cache
	 */
	public boolean loadImageSized(String url, int maxW, int maxH, View imageSwitch, boolean isLoadFromNetOrSdCard) {
		Bitmap bitmap = iconsLoader.getCached(url);
		boolean hasCache = bitmap != null;
		showHasCacheState(imageSwitch, hasCache);
		applyTouchListener(imageSwitch);
		// A cached bitmap is shown only once this loader has itself succeeded. Otherwise the
		// loading state is shown and a new load may start.
		if (loadState.isSuccess() && bitmap != null) {
			showBitmap(imageSwitch, bitmap);
		} else {
			Animation animation = imageSwitch.getAnimation();
			if (animation != null) {
				// If the view has an animation, the placeholder switches to the loading image and
				// the animation starts now.
				setPlaceholderResId(DrawableIds.loading_image);
				animation.startNow();
			}
			showLoadingState(imageSwitch);
			if (isLoadFromNetOrSdCard && loadState.canRetry()) {
				iconsLoader.load(url, maxW, maxH, loadState.getListener());
			}
		}
		return hasCache;
	}

	/**
	 *
	 * @param url
	 *            the url of the image to be loaded
	 * @param imageSwitch
	 *            the view showing the image
	 * @param isLoadFromNetOrSdCard
	 *            whether to start loading the image when it is not cached
	 * @return true if the image was found in the cache
	 */
	public boolean loadImageUnsized(String url, View imageSwitch, boolean isLoadFromNetOrSdCard) {
		Bitmap bitmap = iconsLoader.getCached(url);
		boolean hasCache = bitmap != null;
		showHasCacheState(imageSwitch, hasCache);
		applyTouchListener(imageSwitch);
		// Unlike loadImageSized, any cached bitmap is shown here, whether or not this loader
		// succeeded before.
		if (bitmap != null) {
			showBitmap(imageSwitch, bitmap);
		} else {
			showLoadingState(imageSwitch);
			if (isLoadFromNetOrSdCard && loadState.canRetry()) {
				iconsLoader.load(url, loadState.getListener());
			}
		}
		return hasCache;
	}

	private boolean touchEnabled;

	private void applyTouchListener(View imageSwitcher) {
		if (touchEnabled) {
			imageSwitcher.setOnTouchListener(getTouchListener());
		}
	}

	private View.OnTouchListener touchListener;

	/**
	 * Created once and reused. On press the drawable drops to alpha 0x80 (about half), and it goes
	 * back to 0xFF on up, cancel or outside. Returning false leaves the event to other handlers,
	 * such as click.
	 */
	private View.OnTouchListener getTouchListener() {
		if (touchListener == null) {
			touchListener = new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					ImageView iv2 = getImageView(v);
					int action = event.getAction();
					if (action == MotionEvent.ACTION_DOWN) {
						iv2.getDrawable().setAlpha(0x80);
						v.invalidate();
					} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
							|| action == MotionEvent.ACTION_OUTSIDE) {
						iv2.getDrawable().setAlpha(0xFF);
						v.invalidate();
					}
					return false;
				}
			};
		}
		return touchListener;
	}

	private boolean released;

	/**
	 * After this, loadImage calls would reach the null iconsLoader, and the released flag makes
	 * pending callbacks do nothing.
	 */
	public void release() {
		if (this.loadState != null) {
			this.loadState.clearListener();
			this.loadState = null;
		}
		this.iconsLoader = null;
		this.callback = null;
		this.adapterItem = null;
		this.touchListener = null;
		this.imageView = null;
		released = true;
	}

}
