package com.elmetia.notice;

import android.content.Context;

import com.elmetia.core.CommunityController;
import com.elmetia.core.ElmeTiaCore;
import com.elmetia.forum.Notification;
import com.elmetia.notice2.NoticeArrayStack;
import com.elmetia.widget.ControllerStack;

/**
 * Shows the unread interstitial notices (CommunityController.unreadInforms) one at a time in a
 * NoticeDialog. isShowing is true while a notice is in front; no inform popup is shown then.
 */
public class NoticeManager {

    public static NoticeDialog noticeDialog;

    public static boolean isShowing = false;

    /**
     * Opens the unread notice at index; a notice closed by its view is dropped from the unread
     * list and the stack.
     */
    public static void showNotice(int index, Object data) {
        if (noticeDialog != null) {
            return;
        }
        Context context = ElmeTiaCore.getContext();
        Notification notice = (Notification) CommunityController.unreadInforms.get(index);

        ControllerStack stack = new ControllerStack(context);
        NoticeDialog dialog = new NoticeDialog(context, stack);
        NoticeSettings settings = new NoticeSettings();
        settings.dialog = dialog;
        NoticeView view = new NoticeView(context, notice, settings, new NoticeView.CloseListener() {

            @Override
            public void onClosed(boolean clicked, Notification closed) {
                CommunityController.unreadInforms.remove(closed);
                NoticeArrayStack.getInstance().removeNotification(closed);
            }
        });
        stack.push(context, view, null, null);
        dialog.wrapContent(stack.getView());

        noticeDialog = dialog;
        isShowing = true;
        dialog.show();
    }

    public static void dismissNotice() {
        isShowing = false;
        if (noticeDialog != null) {
            noticeDialog.close(ElmeTiaCore.getContext());
        }
    }
}
