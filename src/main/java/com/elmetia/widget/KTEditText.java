/*
 * An EditText subclass with only the XML-inflation constructor and no behavior added.
 */
package com.elmetia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

@Deprecated
public class KTEditText extends EditText {
    public KTEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
