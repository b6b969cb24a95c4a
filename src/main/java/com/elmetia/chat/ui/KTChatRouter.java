/*
 * Chooses the first chat controller for its ControllerStack. onStart installs the splash
 * controller when KTLoginManager reports a logged-in user and the login controller otherwise. As a
 * java.util.Observer, it restarts the route when a chat login success or failure notification is
 * delivered.
 */
package com.elmetia.chat.ui;

import com.lanvotec.notification.NotificationData;
import com.elmetia.chat.KTChatNotification;
import com.elmetia.core.ElmeTiaCore;
import com.elmetia.core.page.PageController;
import com.elmetia.login.KTLoginManager;
import com.elmetia.widget.ControllerStack;

import java.util.Observable;
import java.util.Observer;

public class KTChatRouter extends PageController implements Observer{

	public KTChatRouter(ControllerStack controllerManager) {
		super(controllerManager);
	}
	

	@Override
	protected void onStart() {
		if (KTLoginManager.isLoggedIn()) {
			KTChatSplashscreenController controller= new KTChatSplashscreenController(ElmeTiaCore.getContext(), null);				
			setController(controller, null, null);
		} else {
			KTChatLoginController controller = new KTChatLoginController(ElmeTiaCore
					.getContext());
			setController(controller, null, null);
		}
	}
	
	@Override
	public void onPause() {	
		super.onPause();		
	}
	
	/**
	 * Ignores data that is null or not a NotificationData. Only the two chat login names trigger
	 * startRoute.
	 */
	public void update(Observable observable, Object data) {
		if (data != null && data instanceof NotificationData) {
			NotificationData notification = (NotificationData) data;
			if (notification.matchesName(KTChatNotification.USER_LOGIN_SUCCESS) || notification.matchesName(KTChatNotification.USER_LOGIN_FAILED)) {
				startRoute();
			}			
		}
	}
}
