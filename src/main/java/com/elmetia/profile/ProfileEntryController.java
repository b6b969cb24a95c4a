/*
 * Switches between the logged-in user's own profile and a login page. The constructor subscribes
 * to the logout and login-or-register-finished notifications. onStart picks the child: a
 * ProfileController marked "is_myprofile" with the login user as "model", or a login controller
 * without a dialog. When either notification arrives, update calls startRoute so the child is set
 * up again for the new login state.
 */
package com.elmetia.profile;

import android.content.Intent;

import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.notification.NotificationData;
import com.elmetia.controller.BaseController;
import com.elmetia.core.ElmeTiaCore;
import com.elmetia.core.page.PageController;
import com.elmetia.core.page.PageUtils;
import com.elmetia.login.KTLoginManager;
import com.elmetia.login.LoginParams;
import com.elmetia.widget.ControllerStack;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

public class ProfileEntryController extends PageController implements Observer{

	public ProfileEntryController(ControllerStack manager) {
		super(manager);
		NotificationCenter.addObserver(this, "elmetia.notification.account.logout");
		NotificationCenter.addObserver(this, "com.elmetia.notification.account.loginorregister.finish");
	}

	@Override
	protected void onStart() {
		if(KTLoginManager.isLoggedIn()){
			Intent intent = new Intent();
			intent.putExtra("is_myprofile", true);
			HashMap<String,Object> objects = new HashMap<String,Object>();
			objects.put("model", KTLoginManager.getLoginUser());
			ProfileController profileCtrl = new ProfileController(ElmeTiaCore.getContext(),intent,objects);
			setController(profileCtrl,null,null);
		}else {
			final LoginParams settings = new LoginParams();
			settings.showDialog = false;
			// Hands this controller to the login flow through the settings' extra field.
			settings.extra = this;
			BaseController loginCtrl = PageUtils.createLoginController(settings);
			setController(loginCtrl,null,null);
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		if(data != null && data instanceof NotificationData){
			NotificationData notificationData  = (NotificationData) data;
			if (notificationData.matchesName("com.elmetia.notification.account.loginorregister.finish") || notificationData.matchesName("elmetia.notification.account.logout")) {
				startRoute();
			}
		}
	}
}
