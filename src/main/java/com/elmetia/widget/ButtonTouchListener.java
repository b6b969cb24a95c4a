package com.elmetia.widget;

import android.view.MotionEvent;
import android.view.View;

/**
 * Press feedback for clickable views: the view is dimmed while pressed and restored on up, cancel
 * or outside. Returns false so the click listener still receives the touch.
 */
public class ButtonTouchListener implements View.OnTouchListener {

	public ButtonTouchListener() {
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			v.setAlpha(0.5f);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_OUTSIDE:
			v.setAlpha(1.0f);
			break;
		default:
			break;
		}
		return false;
	}
}
