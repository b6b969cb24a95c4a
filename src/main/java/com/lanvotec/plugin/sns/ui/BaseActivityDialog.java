/*
 * Dialog base that keeps the owning activity, turns off cancel-on-outside-touch, and sets the
 * dismissed flag once the dialog goes away. Each constructor runs init, which registers an
 * internal dismiss listener with the superclass. The overridden setOnDismissListener only stores
 * the caller's listener, and the internal listener calls it after setting the flag.
 */
package com.lanvotec.plugin.sns.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

public class BaseActivityDialog extends Dialog {
    protected Activity activity;
    protected boolean dismissed;
    private OnDismissListener userDismissListener, internalDismissListener;

    public BaseActivityDialog(Activity activity) {
        super(activity);
        this.activity = activity;
        init();
    }

    public BaseActivityDialog(Activity activity, int theme) {
        super(activity, theme);
        this.activity = activity;
        init();

    }

    private void init() {
        this.setCanceledOnTouchOutside(false);
        installDismissListener();
    }

    @Override
    public void setOnDismissListener(OnDismissListener listener) {
        this.userDismissListener = listener;
    }

    // Tracks dismissal and forwards to the listener set by callers
    private void installDismissListener() {
        internalDismissListener = new OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                dismissed = true;
                if (null != userDismissListener) {
                    userDismissListener.onDismiss(dialog);
                }
            }
        };
        // Calls the superclass directly, because this class's own setOnDismissListener only stores
        // a listener and would never register it.
        super.setOnDismissListener(internalDismissListener);
    }

}
