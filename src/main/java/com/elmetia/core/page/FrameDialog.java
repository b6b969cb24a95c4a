/*
 * Dialog that hosts an OverlayPanel. It hands the panel this dialog as its container, forwards
 * back presses to it, and on close dismisses through DisplayUtil, drops the panel and posts the
 * "com.elmetia.windows.closed" notification.
 */
package com.elmetia.core.page;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.DisplayUtil;

public class FrameDialog extends BaseDialog {

    private OverlayPanel frame;

    public FrameDialog(Context context, OverlayPanel frame) {
        super(context);
        this.frame = frame;
        this.frame.setContainer(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {

            }
        });
    }

    @Override
    public void onBackPressed() {
        // The back press is not handled by the dialog itself; the panel decides what to do,
        // including whether to call close.
        frame.onBackPressed(getContext());
    }

    @Override
    public void close(Context context) {
        DisplayUtil.dismissDialog(this);
        // Clearing the panel releases the only reference the dialog holds to it.
        frame = null;
        NotificationCenter.postNotification("com.elmetia.windows.closed");
    }
}
