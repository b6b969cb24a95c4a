/*
 * Shows at most one redeem dialog at a time through static state. showRedeemDialog checks its
 * guards, marks a show as pending and posts RedeemSettings to a main-looper handler, which builds
 * the dialog in setUpDialog. The dialog hosts a shared ControllerStack whose first page is
 * RedeemCodeController, given a close listener that dismisses everything. Dismissal can come from
 * that listener, the close button or the core dismiss notification. It removes the observer,
 * destroys the stack, closes the dialog and drops the stack, so the next show builds a new one.
 */
package com.elmetia.redeem.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.notification.NotificationData;
import com.elmetia.core.ElmeTiaCore;
import com.elmetia.forum.BaseInfo;
import com.elmetia.open.KTError;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.ViewIds;
import com.elmetia.widget.ControllerStack;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

public class RedeemDialogManager {
	public interface CloseListener {
		public void onClose();
	}

	/**
	 * The dialog now shown, or null; the dialog clears it itself on close or detach.
	 */
	static RedeemDialog currentDialog;
	private static ControllerStack dialog;
	static Observer dismissObserver;
	/**
	 * Set before the handler post and cleared after setUpDialog runs, covering the gap before
	 * currentDialog exists. It is volatile because the main thread writes it and the caller's
	 * thread may read it.
	 */
	private static volatile boolean showPending;

	 private static Handler createHandler() {
	        return new Handler(Looper.getMainLooper(), new Handler.Callback() {
			
			public boolean handleMessage(Message msg) {
				try {
					setUpDialog((RedeemSettings) msg.obj);
				} finally {
					// Cleared in finally so that a failure in setUpDialog does not block every
					// later show.
					showPending = false;
				}
				return false;
			}
		});
	    }

	/**
	 * Synchronized so that two threads cannot each create a stack.
	 */
	synchronized public static ControllerStack getDialogManager(){
		if(dialog == null){
			dialog = new ControllerStack(ElmeTiaCore.getContext());
		}
		return dialog;
	}

	/**
	 * Returns early when BaseInfo is disabled or a dialog is already showing or about to be shown.
	 */
	public static void showRedeemDialog(int skin) {
		if (!BaseInfo.isEnabled()) {
			return;
		}

		if (showPending || (currentDialog != null && currentDialog.isShowing())) {
			return;
		}
		showPending = true;
		RedeemSettings settings = new RedeemSettings();
		settings.showCloseButton = true;
		settings.allowDismiss = false;
		settings.skin = skin;
		// The dialog is built on the main thread
		Handler handler = createHandler();
		handler.sendMessage(handler.obtainMessage(1, settings));
		
		// Replaced on every show; dismissRedeemDialog unregisters whichever observer is current.
		dismissObserver = new Observer() {
			@Override
			public void update(Observable observable, Object data) {
				if (data != null && data instanceof NotificationData) {
					NotificationData notification = (NotificationData)data;
					if ("com.elmetia.notification.core.dismiss".equals(notification.name)) {
						RedeemDialogManager.dismissRedeemDialog();
					}
				}

			}
		};

		NotificationCenter.addObserver(dismissObserver, "com.elmetia.notification.core.dismiss");
	}

	/**
	 * Runs on the main thread. ElmeTiaCore's context must be an Activity for the inflate cast. The
	 * controller is pushed first, so the stack has a view to place into the shown dialog.
	 */
	public static void setUpDialog(final RedeemSettings settings) {
		final Context context = ElmeTiaCore.getContext();
		ControllerStack m = RedeemDialogManager.getDialogManager();
		CloseListener colseListener = new CloseListener() {
			@Override
			public void onClose() {
				RedeemDialogManager.dismissRedeemDialog();
			}
		};
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("closedialog", colseListener);
		RedeemCodeController mRedeemCodeController = new RedeemCodeController(context,null,params);
		m.push(context, mRedeemCodeController, null, null);
		currentDialog = new RedeemDialog(context, m);
		settings.dialog = currentDialog;
		// The wrapper layout supplies the close button ViewIds.dH and the container ViewIds.dJ for
		// the stack's view.
		ViewGroup fl = (ViewGroup) ((Activity)context).getLayoutInflater().inflate(LayoutIds.aW, null);
		currentDialog.wrapContent(fl);
		View closeButton = fl.findViewById(ViewIds.dH);
		currentDialog.show();
		ViewGroup contentView = (ViewGroup) fl.findViewById(ViewIds.dJ);
		// An Android view can have only one parent, so the stack's view is removed from any
		// earlier parent before being added to this dialog's container.
		ViewGroup vg = (ViewGroup) m.getView().getParent();
		if (vg != null && vg.indexOfChild(m.getView()) != -1) {
			vg.removeView(m.getView());
		}
		contentView.addView(m.getView());
		if (settings.showCloseButton) {
			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					RedeemDialogManager.dismissRedeemDialog();
					if (settings.loginListener != null) {
						// The listener is told of the cancel with an error whose three fields are
						// all Cancelled.
						String cancelled = "Cancelled";
						KTError error = new KTError(cancelled, cancelled,cancelled);
						settings.loginListener.onLoginResult(false,null, error);
					}
				}
			});
		} else {
			closeButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Nulling the stack makes the next show build a fresh one; close clears currentDialog.
	 */
	public static void releaseDialogs() {
		if (dialog != null) {
			dialog.destroy(ElmeTiaCore.getContext());
		}
		if (currentDialog != null) {
			currentDialog.close(ElmeTiaCore.getContext());
		}
		dialog = null;
	}

	public static void dismissRedeemDialog() {
		NotificationCenter.removeObserver(dismissObserver);
		releaseDialogs();
	}

}
