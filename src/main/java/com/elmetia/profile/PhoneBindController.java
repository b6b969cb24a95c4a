/*
 * Binds a phone number to the logged-in account by specializing PhoneVerifyController. It gives
 * the base class the view ids of the bind_phone layout, a verify purpose, and the clickable ids.
 * It handles the submit click itself. Submit reads the country, number and code, plus a password
 * when the account has none, and checks that password, then calls AccountApi.bindPhone. On success
 * it updates the login user, saves it, posts a notification and navigates back.
 */
package com.elmetia.profile;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.notification.NotificationData;
import com.elmetia.account.api.AccountApi;
import com.elmetia.account.controller.PhoneVerifyController;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.TitleBarFactory;
import com.elmetia.forum.User;
import com.elmetia.login.KTLoginManager;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.res.ids.ViewIds;
import com.elmetia.tools.ToolUtils;
import com.elmetia.tools.Tools;

import java.util.HashMap;

public class PhoneBindController extends PhoneVerifyController {
	public PhoneBindController(Context context, Intent intent, HashMap<String, Object> paramsObject) {
		super(context, intent, paramsObject);
	}
	
	@Override
	protected View createTitleBar(Context context) {
		TitleBarFactory.LoaderOptions options = new TitleBarFactory.LoaderOptions();
        options.showBackButton = true;
        options.title = context.getString(StringIds.bind_phone_title);
        View v = TitleBarFactory.createNavBar(context,this, options);
		return v;
	}
	
	@Override
	protected int getCountryViewId() {
		return ViewIds.bind_phone_country;
	}

	@Override
	protected int getVerifyCodeViewId() {
		return ViewIds.bind_phone_verify_code;
	}

	@Override
	protected int getSendCodeViewId() {
		return ViewIds.bind_phone_send_code;
	}

	@Override
	protected int getSubmitViewId() {
		return ViewIds.bind_phone_submit;
	}

	@Override
	protected int getPhoneViewId() {
		return ViewIds.bind_phone_number;
	}

	@Override
	protected int getPasswordViewId() {
		User user = KTLoginManager.getLoginUser();
		// Returns 0 when the account already has a password, meaning there is no password view;
		// every lookup by this id in the class happens only when hasPassword() is false.
		return user.hasPassword()?0:ViewIds.bind_phone_password;
	}

	@Override
	protected int getVerifyPurpose() {
		return 1;
	}

	@Override
	protected int[] viewsHasClickEvent() {
		return new int[] { ViewIds.bind_phone_submit, ViewIds.bind_phone_send_code, ViewIds.bind_phone_country, };
	}

	@Override
	public void onClick(View v) {
		// The base handler runs first for every click; only the submit id is handled further here.
		super.onClick(v);
		int id = v.getId();
		if(id == ViewIds.bind_phone_submit){
			// Submit does nothing until a country has been selected.
			if (selectedCountry == null) {
				return;
			}
			String phoneNumber = ((TextView) getView().findViewById(getPhoneViewId())).getText().toString();
			String verifyCode = ((TextView) getView().findViewById(getVerifyCodeViewId())).getText().toString();
			String password = null;
			User user = KTLoginManager.getLoginUser();
			if(!user.hasPassword()){
				password = ((TextView) getView().findViewById(getPasswordViewId())).getText().toString();
			}
			boolean isPasswordOk = false;
			if(!user.hasPassword()){
				// Only accounts without a password are checked; an existing password is not asked
				// for, and null is sent.
				isPasswordOk = Tools.checkPassword(getContext(), password);
			}else{
				isPasswordOk = true;
			}
			if(isPasswordOk){
				AccountApi.bindPhone(selectedCountry.description, phoneNumber, password, verifyCode, new KTNetRequestListener() {
					public void onNetRequestComplete(KTNetRequest request, boolean success, Object resultObj, Object errorObj) {
						if(success && KTLoginManager.getLoginUser() != null){
							User loginUser = KTLoginManager.getLoginUser();
							// passwordStatus is set to 1 on every successful bind, while the phone
							// number and region code come from the returned user.
							loginUser.passwordStatus = 1;
							User bindResultUser = (User) resultObj;
							loginUser = KTLoginManager.getLoginUser();
							loginUser.phoneNumber = bindResultUser.phoneNumber;
							loginUser.phoneRegionCode = bindResultUser.phoneRegionCode;
							KTLoginManager.saveCurrentLoginUser(getContext());
							ToolUtils.showToast(StringIds.modify_success);
							NotificationCenter.postNotification(new NotificationData("elmetia.notification.account.phone.bind"));
							backInHorizontal(getContext());
						}else{
							PageUtils.showError(errorObj);
						}
					}
				});
			}
		}
	}
	
	@Override
	protected int getLayoutId() {
		return LayoutIds.bind_phone;
	}

	@Override
	protected void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);
		User user = KTLoginManager.getLoginUser();
		// Shows the password field only for accounts without a password.
		if(!user.hasPassword()){
			view.findViewById(getPasswordViewId()).setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void applySkin(Context context, View view, int curSkin) {
	}

	@Override
	protected int getSkin() {
		return 0;
	}
}
