/*
 * Hosts notice content in a dialog that forwards the back key to its ControllerStack and clears
 * the static NoticeManager.noticeDialog reference on dismissal, on close() and on detachment from
 * the window, so the manager does not keep pointing at a dialog that is gone.
 */
package com.elmetia.notice;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.lanvotec.util.DisplayUtil;
import com.lanvotec.util.KTLog;
import com.elmetia.core.page.BaseDialog;
import com.elmetia.widget.ControllerStack;

public class NoticeDialog extends BaseDialog {
    
    private ControllerStack manager;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener covers dismissals that do not go through close(), and it is registered
        // after the base setup has run.
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            
            @Override
            public void onDismiss(DialogInterface dialog) {
                NoticeManager.noticeDialog = null;
            }
        });
    }
    
    public NoticeDialog(Context context, ControllerStack manager) {
        super(context);
        this.manager = manager;
    }
    
    public void onBackPressed() {
        manager.onBackPressed(getContext());
    }
    
    public void close(Context activity) {
        KTLog.v(getClass().getSimpleName(), "close");
        DisplayUtil.dismissDialog(this);
        NoticeManager.noticeDialog = null;
    }
    
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        //取消标示
        NoticeManager.noticeDialog = null;
    }
}
