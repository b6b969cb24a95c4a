/*
 * Builds and shows modal dialogs from string resources: plain message dialogs with an OK button
 * and an optional Cancel button, and three prompts whose buttons go back, open the system location
 * settings, save a per-user flag or send a message to a Handler. Each method makes a new
 * CustomDialog, fills in the message, title and buttons, and calls show() last. Per-user
 * preference keys add the logged-in user's userId to a fixed prefix, so each account keeps its own
 * choice. The click handlers that build such keys need a logged-in user when they run.
 */
package com.elmetia.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.provider.Settings;

import com.lanvotec.util.Persistence;
import com.elmetia.addfriends.search.NearbyFriendAddController;
import com.elmetia.controller.BaseController;
import com.elmetia.core.ElmeTiaCore;
import com.elmetia.login.KTLoginManager;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.widget.CustomDialog;

/**
 * Static helpers that build a CustomDialog dialog and show it at once; button callbacks run
 * later, when the user taps.
 */
public class DialogHelper {
	/**
	 * A null or empty title or message is skipped, so that part of the layout is left unset. The
	 * positive button runs the caller's listener. When isNegativeOnclickToRefresh is true, a
	 * Cancel button is added whose own handler does nothing.
	 */
	public static void showMessageDialog(Context context, String title, String message, OnClickListener listener , boolean isNegativeOnclickToRefresh) {
		CustomDialog builder = new CustomDialog(context, LayoutIds.kt_dialog);
        if (message != null && message.length() > 0) {
            builder.setMessage(message);
        }
        if (title != null && title.length() > 0) {
            builder.setTitle(title);
        }
    	builder.setPositiveButton(context.getString(StringIds.kt_ok), listener);
        if(isNegativeOnclickToRefresh){
            builder.setNegativeButton(context.getString(StringIds.kt_cancel), new OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
        }
  
        builder.show();
	}

    /**
     * This follows the same steps as showMessageDialog, but both button labels come from the
     * caller's string resource ids. negativeId is read only when isNegativeOnclickToRefresh is
     * true.
     */
    public static void showMessageDialogWithIds(Context context, String title, String message, int positiveId, int negativeId, OnClickListener listener , boolean isNegativeOnclickToRefresh) {
        CustomDialog builder = new CustomDialog(context, LayoutIds.kt_dialog);
        if (message != null && message.length() > 0) {
            builder.setMessage(message);
        }
        if (title != null && title.length() > 0) {
            builder.setTitle(title);
        }
        builder.setPositiveButton(context.getString(positiveId), listener);
        if (isNegativeOnclickToRefresh) {
            builder.setNegativeButton(context.getString(negativeId), new OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
        }

        builder.show();
    }
    
    /**
     * parentPage must be a NearbyFriendAddController, because the positive handler casts it to
     * call loadNearbyUsers(). Any other BaseController throws ClassCastException when the user
     * taps.
     */
    public static void showLocationConfirm(final Context context, final BaseController parentPage,int layoutId, int confirmId,
            int cannelId,int okId) {
        CustomDialog builder = new CustomDialog(context, layoutId);
        builder.setMessage(context.getString(confirmId));
        // The prompt is made non-cancelable, so the user settles it with one of the two buttons.
        builder.setCancelable(false);
        builder.setNegativeButton(context.getString(cannelId), new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Declining leaves the current page through backInHorizontal.
                parentPage.backInHorizontal(context);
            }
        });
        builder.setPositiveButton(context.getString(okId), new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences.Editor editor = Persistence.getEditor(context);
                // For userId "42" the key is "kt_comfirm_lbs_skip42". The value true is committed
                // asynchronously, and loading starts without waiting for that write.
                String key = "kt_comfirm_lbs_skip"+KTLoginManager.getLoginUser().userId;
                editor.putBoolean(key, true);
                Persistence.commitAsync(editor);
                ((NearbyFriendAddController) parentPage).loadNearbyUsers();
                
            }
        });
        builder.show();
    }

    /**
     * Unlike showLocationConfirm and showContactsConsent, this method does not call setCancelable.
     * Declining also navigates back.
     */
    public static void showLocationSettings(final Context context, final BaseController parentPage, int layoutId,
            int confirmId, int cannelId,int okId) {
        CustomDialog builder = new CustomDialog(context, layoutId);
        builder.setMessage(context.getString(confirmId));
        builder.setNegativeButton(context.getString(cannelId), new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                parentPage.backInHorizontal(context);
            }
        });
        builder.setPositiveButton(context.getString(okId), new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // This opens the system location settings screen with request code 0. It starts
                // from ElmeTiaCore.getContext(), not from the context argument, so that context
                // must be an Activity.
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                ((Activity) ElmeTiaCore.getContext()).startActivityForResult(intent, 0);
            }
        });
        builder.show();
    }

    /**
     * The choice goes back to the caller only as Handler messages: what 1 after the user accepts,
     * what 2 after the user declines. handler must be non-null.
     */
    public static void showContactsConsent(final Context context, final BaseController parentPage, int layoutId, int confirmId, int cannelId,
            int okId, final Handler handler) {
        CustomDialog builder = new CustomDialog(context, layoutId);
        builder.setCancelable(false);
        builder.setMessage(context.getString(confirmId));
        builder.setNegativeButton(context.getString(cannelId), new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                handler.sendEmptyMessage(2);
            }
        });
        builder.setPositiveButton(context.getString(okId), new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The per-user consent flag is saved before message 1 is sent, so the save call
                // has returned before the handler is notified.
                Persistence.saveBoolean(context, "kt_friend_CONTACTS_IS_ENABLE"+KTLoginManager.getLoginUser().userId, true);
                handler.sendEmptyMessage(1);
            }
        });
        builder.show();
    }
}
