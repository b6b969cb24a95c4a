/*
 * Gets onStart when a load begins and onLoaded with its bitmap or null.
 */
package com.lanvotec.util.bitmap;

import android.graphics.Bitmap;

public interface ImageLoadListener {
	
	void onStart();
    void onLoaded(Bitmap bitmap);
}
