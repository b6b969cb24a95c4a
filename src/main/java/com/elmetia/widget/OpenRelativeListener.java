package com.elmetia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Plain RelativeLayout with only the XML-inflation constructor and no added behaviour.
 */
public class OpenRelativeListener extends RelativeLayout {

	public OpenRelativeListener(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
