package com.lanvotec.util.bitmap;

/**
 * The image callers' name for an ImageLoadListener: onStart, then onLoaded with the bitmap, or
 * with null when loading fails.
 */
public interface BitmapLoadListener extends ImageLoadListener {
}
