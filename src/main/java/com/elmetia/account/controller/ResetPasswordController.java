/*
 * The bind phone layout and its view ids are handed to PhoneVerifyController through the getters,
 * along with the verify purpose, so the base class drives the country picker and the send-code
 * button. This class adds only the submit step: it reads the phone, code and password fields,
 * checks the password, sends the reset, and goes back a page on success. The page's skin comes
 * from the login settings' request code.
 */
package com.elmetia.account.controller;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.elmetia.account.api.AccountApi;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.TitleBarFactory;
import com.elmetia.login.LoginParams;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.res.ids.ViewIds;
import com.elmetia.tools.ToolUtils;
import com.elmetia.tools.Tools;

import java.util.HashMap;

/**
 * Password reset by phone, opened from the forgotten password page: a verify code is sent by SMS
 * (purpose 2), then the code and the new password reset the password of the phone's account. It
 * uses the phone form of the bind phone page.
 */
public class ResetPasswordController extends PhoneVerifyController {
	/**
	 * Read from "login_settings"; getSkin uses its requestCode.
	 */
	private LoginParams loginSettings;

	public ResetPasswordController(Context context, Intent intent, HashMap<String, Object> paramObjects) {
		super(context, intent, paramObjects);
		if (paramObjects != null) {
			loginSettings = (LoginParams) paramObjects.get("login_settings");
		}
	}

	@Override
	protected int getLayoutId() {
		// Every view id returned below belongs to this layout.
		return LayoutIds.bind_phone;
	}

	@Override
	protected View createTitleBar(Context context) {
		TitleBarFactory.LoaderOptions options = new TitleBarFactory.LoaderOptions();
		options.showBackButton = true;
		options.title = context.getString(StringIds.forgot_password_title);
		return TitleBarFactory.createNavBar(context, this, options);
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
		return ViewIds.bind_phone_password;
	}

	@Override
	protected int getVerifyPurpose() {
		return 2;
	}

	@Override
	protected int[] viewsHasClickEvent() {
		// All three buttons get click events; onClick passes each to the base class first, and
		// only the submit id is handled here.
		return new int[] { ViewIds.bind_phone_submit, ViewIds.bind_phone_send_code, ViewIds.bind_phone_country };
	}

	@Override
	public void onClick(View v) {
		// The base class handles the get-code and country buttons.
		super.onClick(v);
		if (v.getId() == ViewIds.bind_phone_submit) {
			// selectedCountry comes from the base class; until a country is picked there is no
			// region to send, so the tap does nothing.
			if (selectedCountry == null) {
				return;
			}
			// The keyboard is closed before the loading indicator shows.
			hideSoftInput();
			String phoneNumber = ((TextView) getView().findViewById(getPhoneViewId())).getText().toString();
			String verifyCode = ((TextView) getView().findViewById(getVerifyCodeViewId())).getText().toString();
			String password = ((TextView) getView().findViewById(getPasswordViewId())).getText().toString();
			// When checkPassword rejects the password, no request is sent and no loading is shown.
			if (Tools.checkPassword(getContext(), password)) {
				showLoading();
				// The country's description is sent as the phone's region, followed by number, new
				// password and code.
				int tag = AccountApi.resetPasswordBySms(selectedCountry.description, phoneNumber, password, verifyCode,
						new KTNetRequestListener() {
							public void onNetRequestComplete(KTNetRequest request, boolean success, Object resultObj,
									Object errorObj) {
								// Loading is hidden on both outcomes before the result is handled.
								hideLoading();
								if (success) {
									ToolUtils.showToast(StringIds.modify_success);
									// On success the page goes back, in this flow to the forgotten
									// password page that opened it.
									backInHorizontal(getContext());
								} else {
									PageUtils.showError(errorObj);
								}
							}
						});
				// The request's tag is handed to the page, as every request in these controllers
				// is.
				addRequestTag(tag);
			}
		}
	}

	@Override
	protected int getSkin() {
		// The skin is the request code the login settings carry.
		return loginSettings.requestCode;
	}

	@Override
	protected void applySkin(Context context, View view, int skin) {
	}
}
