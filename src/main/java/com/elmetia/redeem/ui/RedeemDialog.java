/*
 * Hosts a ControllerStack and forwards back presses to it. It clears
 * RedeemDialogManager.currentDialog when closed or detached, so a new dialog can be shown.
 */
package com.elmetia.redeem.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.lanvotec.util.DisplayUtil;
import com.elmetia.core.page.BaseDialog;
import com.elmetia.widget.ControllerStack;

public class RedeemDialog extends BaseDialog {

	private ControllerStack manager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setOnDismissListener(new OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {

			}
		});

	}

	public RedeemDialog(Context context, ControllerStack manager) {
		super(context);
		this.manager = manager;
	}

	@Override
	public void onBackPressed() {
		manager.onBackPressed(getContext());
	}

	public void close(Context context) {
		// Close dismisses through DisplayUtil and clears the static reference that
		// showRedeemDialog checks.
		super.onDetachedFromWindow();
		DisplayUtil.dismissDialog(this);
		RedeemDialogManager.currentDialog = null;

	}

	/**
	 * Also cleared here, for detaches that do not go through close.
	 */
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		RedeemDialogManager.currentDialog = null;
	}

}
