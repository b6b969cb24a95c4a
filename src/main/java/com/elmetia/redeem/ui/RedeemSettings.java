/*
 * Options for one redeem dialog show; the constructor defaults to showing the close button with
 * allowDismiss off.
 */
package com.elmetia.redeem.ui;

import com.elmetia.open.KTAccountManager;

public class RedeemSettings {
	public boolean showCloseButton;
	public KTAccountManager.KTLoginListener loginListener;
	public boolean allowDismiss;
	public RedeemDialog dialog;
	public int skin;
	
	
	public RedeemSettings(){
		showCloseButton = true;
		allowDismiss = false;
	}
}
