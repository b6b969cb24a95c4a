/*
 * Hosts the login pages' ControllerStack in a BaseDialog, sending back presses to that stack and
 * closing through DisplayUtil.dismissDialog.
 */
package com.elmetia.login;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.DisplayUtil;
import com.lanvotec.util.KTLog;
import com.elmetia.core.page.BaseDialog;
import com.elmetia.widget.ControllerStack;

/**
 * The login screens' dialog. However it ends, KTLoginManager.loginDialog is cleared and
 * com.elmetia.notification.login.dismiss is posted, which hands the result to the login listener.
 */
public class LoginDialog extends BaseDialog {

    private ControllerStack manager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate, which Android runs on the dialog's first show, so a dialog that
        // is never shown gets no listener.
        setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                // Cleared before posting, so the field is already null when the notification goes
                // out.
                KTLoginManager.loginDialog = null;
                NotificationCenter.postNotification("com.elmetia.notification.login.dismiss");
            }
        });
    }

    public LoginDialog(Context context, ControllerStack manager) {
        super(context);
        this.manager = manager;
    }

    /**
     * super.onBackPressed is not called, so the stack alone decides what a back press does.
     */
    public void onBackPressed() {
        manager.onBackPressed(getContext());
    }

    /**
     * The Context argument is not used here; the dialog dismisses itself.
     */
    public void close(Context activity) {
        KTLog.v(getClass().getSimpleName(), "close");
        DisplayUtil.dismissDialog(this);
    }
}
