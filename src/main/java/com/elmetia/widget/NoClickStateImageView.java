package com.elmetia.widget;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

/**
 * An ImageView for thumbnails inside clickable rows: the pressed state a pressed parent hands down
 * is ignored, so the picture does not flash with the row.
 */
public class NoClickStateImageView extends ImageView {

	public NoClickStateImageView(Context context) {
		super(context);
	}

	@Override
	public void setPressed(boolean pressed) {
		if (pressed && getParent() instanceof View && ((View) getParent()).isPressed()) {
			return;
		}
		super.setPressed(pressed);
	}
}
