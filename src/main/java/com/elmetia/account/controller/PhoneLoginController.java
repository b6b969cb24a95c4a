/*
 * Phone-and-password login screen built on PhoneVerifyController. It supplies the country, phone,
 * password and submit view ids and returns 0 for the send-code and verify-code ids, so the base
 * builds no get-code button or code field. After the base sets up validation, onViewCreated
 * restores the last login's country and phone number. Submit passes the selected country, number
 * and password to KTLoginManager.loginWithPhonePassword, and success hands off to finishLogin.
 * Repeated failures with error code 150202 open a dialog that, like the forgot-password button,
 * pushes a ForgotPasswordController carrying the same login settings.
 */
package com.elmetia.account.controller;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.lanvotec.notification.NotificationCenter;
import com.elmetia.core.CountryList;
import com.elmetia.core.page.TitleBarFactory;
import com.elmetia.login.KTLoginManager;
import com.elmetia.login.LoginParams;
import com.elmetia.open.KTAccountManager;
import com.elmetia.open.KTError;
import com.elmetia.open.KTUser;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.res.ids.ViewIds;
import com.elmetia.tools.ToolUtils;
import com.elmetia.widget.CustomDialog;

import java.util.HashMap;

public class PhoneLoginController extends PhoneVerifyController {
	private LoginParams loginSettings;
	/**
	 * Counts every failure with error code 150202 across all numbers; it is reset only when the
	 * dialog is shown.
	 */
	private int failedAttempts = 0;
	private String lastPhoneNumber;
	final boolean isHoneycombOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;

	public PhoneLoginController(Context context, Intent intent, HashMap<String, Object> paramObjects) {
		super(context, intent, paramObjects);
		// paramObjects must map "login_settings" to a LoginParams, because getSkin reads it
		// without a null check.
		loginSettings = (LoginParams) paramObjects.get("login_settings");
		NotificationCenter.addObserver(this, "elmetia.notification.login.sns.request");
	}

	@Override
	protected int getLayoutId() {
		return LayoutIds.phone_login;
	}

	@Override
	protected View createTitleBar(Context context) {
		// In sync sign-on (loginType not 1), no title bar is created.
		boolean isSyncLogin = KTLoginManager.isSyncSignOn() && loginSettings.loginType != 1;
		if (!isSyncLogin) {
			TitleBarFactory.LoaderOptions options = new TitleBarFactory.LoaderOptions();
			options.showBackButton = true;
			options.title = context.getString(StringIds.phone_login_title);
			return TitleBarFactory.createNavBar(context, this, options);
		} else {
			return null;
		}
	}

	@Override
	protected int getSendCodeViewId() {
		return 0;
	}

	@Override
	protected int getVerifyCodeViewId() {
		return 0;
	}

	@Override
	protected int getCountryViewId() {
		return ViewIds.country_code_button;
	}

	@Override
	protected int getSubmitViewId() {
		return ViewIds.phone_login_button;
	}

	@Override
	protected int getPhoneViewId() {
		return ViewIds.phone_number_input;
	}

	@Override
	protected int getPasswordViewId() {
		return ViewIds.password_input;
	}

	@Override
	protected int getVerifyPurpose() {
		return 0;
	}

	@Override
	protected void onViewCreated(Context context, View view) {
		// The base runs first: it builds the validators and picks a country from the device
		// locale, and its updateCountryDisplay empties the inputs, so the values restored below
		// must come after it.
		super.onViewCreated(context, view);
		String countryCode = KTLoginManager.getLastLoginCountryCode();
		if (!TextUtils.isEmpty(countryCode)) {
			this.selectedCountry = CountryList.findCountry(context, countryCode);
			updateCountryDisplay();
		}
		String phone = KTLoginManager.getLastLoginPhoneNumber();
		// This runs after updateCountryDisplay above, which empties the phone field; in the
		// reverse order the restored number would be wiped.
		if (phone != null) {
			EditText etPhone = (EditText) view.findViewById(ViewIds.phone_number_input);
			etPhone.setText(phone);
			if (isHoneycombOrLater) {
			}
		}
	}

	@Override
	public void onDestroy(Context c) {
		lastPhoneNumber = null;
		super.onDestroy(c);
	}

	@Override
	public void onClick(View v) {
		// The base handles the country button here, and also the send-code id, which is 0 on this
		// screen, so those clicks need no branch below.
		super.onClick(v);
		int id = v.getId();
		if (id == ViewIds.phone_login_button) {
			// Without a country, no request is sent and no feedback is shown.
			if (selectedCountry == null) {
				return;
			}
			hideSoftInput();
			View view = getView();
			final EditText phoneEt = (EditText) view.findViewById(ViewIds.phone_number_input);
			final String phoneNumber = phoneEt.getEditableText().toString();
			EditText passEt = (EditText) view.findViewById(ViewIds.password_input);
			String password = passEt.getEditableText().toString();

			showLoading();
			KTLoginManager.loginWithPhonePassword(selectedCountry, phoneNumber, password, new KTAccountManager.KTLoginListener() {

				@Override
				public void onLoginResult(boolean isSuccess, KTUser user, KTError error) {
					hideLoading();
					if (isSuccess) {
						ToolUtils.showToast(StringIds.login_success);
						KTLoginManager.finishLogin(getContext(), loginSettings, PhoneLoginController.this);
					} else {
						// Trace: a failure on A gives count 1 and remembers A; a second failure on
						// A gives 2 and matches A, so the dialog shows and the count returns to 0.
						// For the sequence A, B, A, the count reaches 3, but A no longer matches
						// the remembered B, so only a toast shows and A is remembered; the next
						// failure on A shows the dialog.
						if (error.code == 150202) {
							failedAttempts++;
							if (phoneNumber.equals(lastPhoneNumber)) {
								if (failedAttempts >= 2) {
									failedAttempts = 0;
									showTooManyAttemptsDialog();
								} else {
									ToolUtils.showToast(error.description);
								}
							} else {
								lastPhoneNumber = phoneNumber;
								ToolUtils.showToast(error.description);
							}
						} else {
							ToolUtils.showToast(error.description);
						}
					}
				}
			});
		} else if (id == ViewIds.forgot_password_button) {
			HashMap<String, Object> settings = new HashMap<String, Object>();
			settings.put("login_settings", loginSettings);
			ForgotPasswordController c = new ForgotPasswordController(getContext(), null, settings);
			pushControllerInHorizontal(getContext(), c);
		} else if (id == ViewIds.phone_login_back_button) {
			backInHorizontal(getContext());
		}
	}

	/**
	 * The cancel button has an empty handler. The positive button opens password recovery with the
	 * same login settings as the forgot-password branch in onClick.
	 */
	private void showTooManyAttemptsDialog() {
		Context context = getContext();
		CustomDialog builder = new CustomDialog(context, LayoutIds.custom_dialog);
		builder.setMessage(context.getString(StringIds.login_failed_repeatedly));
		builder.setNegativeButton(context.getString(StringIds.dialog_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		builder.setPositiveButton(context.getString(StringIds.forgot_password), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				HashMap<String, Object> settings = new HashMap<String, Object>();
				settings.put("login_settings", loginSettings);
				ForgotPasswordController c = new ForgotPasswordController(getContext(), null, settings);
				pushControllerInHorizontal(getContext(), c);
			}
		});
		builder.show();
	}

	@Override
	protected int getSkin() {
		// The skin value is the request code from the login settings; applySkin below ignores it.
		return this.loginSettings.requestCode;
	}

	@Override
	protected void applySkin(Context context, View contentView, int skin) {
	}

	@Override
	protected int[] viewsHasClickEvent() {
		// These ids are routed to onClick. The country button is listed so that the base onClick
		// can open the country menu.
		return new int[] { ViewIds.phone_login_button, ViewIds.forgot_password_button, ViewIds.phone_login_back_button,
				ViewIds.country_code_button };
	}
}
