/*
 * Runs an email-and-password sign-in page. onViewCreated binds a FormValidator to the submit
 * button and prefills the last used user name. onClick handles the three views listed by
 * viewsHasClickEvent. A submit that passes a local password length check starts an asynchronous
 * login and registers its tag. The callback then either finishes login with the LoginParams taken
 * from the constructor's "settings" entry, or shows the error. failCount and lastEmail persist
 * across submits so that repeated failures can lead to a password-reset offer.
 */
package com.elmetia.account.controller;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvotec.notification.NotificationCenter;
import com.elmetia.controller.BaseController;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.TitleBarFactory;
import com.elmetia.core.page.TitleBarFactory.LoaderOptions;
import com.elmetia.login.KTLoginManager;
import com.elmetia.login.LoginParams;
import com.elmetia.open.KTAccountManager;
import com.elmetia.open.KTError;
import com.elmetia.open.KTUser;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.res.ids.ViewIds;
import com.elmetia.tools.ToolUtils;
import com.elmetia.tools.Tools;
import com.elmetia.validation.FormValidator;
import com.elmetia.validation.LengthRule;
import com.elmetia.validation.NonEmptyRule;
import com.elmetia.validation.TextFieldCondition;
import com.elmetia.widget.CustomDialog;

import java.util.HashMap;

public class EmailLoginController extends BaseController {
	/**
	 * Forwarded under "login_settings" to every page this one opens; its requestCode is returned
	 * as the skin.
	 */
	private LoginParams loginSettings;
	/**
	 * Counts failures with code 150202 since the last reset dialog; changing the email does not
	 * clear it.
	 */
	private int failCount = 0;
	/**
	 * Email of the most recent 150202 failure that differed from the previous one; null until then
	 * and again after onDestroy.
	 */
	private String lastEmail;
	private FormValidator formValidator;

	public EmailLoginController(Context context, Intent intent, HashMap<String, Object> params) {
		super(context, intent, params);
		// Cast without a check, so params must be non-null and any "settings" value must be a
		// LoginParams.
		loginSettings = (LoginParams) params.get("settings");
		NotificationCenter.addObserver(this, "elmetia.notification.login.sns.request");
	}

	@Override
	protected int getLayoutId() {
		return LayoutIds.email_login;
	}

	@Override
	protected View createTitleBar(Context context) {
		// With sync sign-on on and a loginType other than 1, no title bar is built and null is
		// returned.
		boolean isGameLogin = KTLoginManager.isSyncSignOn() && loginSettings.loginType != 1;
		if (!isGameLogin) {
			LoaderOptions options = new LoaderOptions();
			options.showBackButton = true;
			options.title = context.getString(StringIds.email_login_title);
			return TitleBarFactory.createNavBar(context, this, options);
		}
		return null;
	}

	@Override
	protected void onViewCreated(Context context, View parentView) {
		super.onViewCreated(context, parentView);
		// User name must be non-empty and 2 to 30 long; the password gets the shared default
		// condition from PageUtils.
		formValidator = new FormValidator(parentView.findViewById(ViewIds.email_login_submit));
		TextFieldCondition c1 = new TextFieldCondition((TextView) parentView.findViewById(ViewIds.email_login_username));
		c1.addRule(NonEmptyRule.getInstance());
		c1.addRule(new LengthRule(2, 30));
		TextFieldCondition c2 = new TextFieldCondition((TextView) parentView.findViewById(ViewIds.email_login_password));
		PageUtils.applyDefaultCondition(c2);
		formValidator.addCondition(c1);
		formValidator.addCondition(c2);

		EditText emailEdit = (EditText) parentView.findViewById(ViewIds.email_login_username);
		if (emailEdit != null) {
			String userName = KTLoginManager.getLastLoginUsername();
			if (!TextUtils.isEmpty(userName)) {
				emailEdit.setText(userName);
			}
		}

		// Called after the prefill, so the validator runs with the restored user name already in
		// the field.
		formValidator.refresh();
	}

	@Override
	public void onDestroy(Context context) {
		lastEmail = null;
		super.onDestroy(context);
	}

	private boolean validatePassword(Context context, String email, String password) {
		Activity mActivity = (Activity) context;
		String showText = null;
		// Bounds are inclusive: a length of 6 or 18 passes, while 5 or 19 shows a toast naming
		// both limits and returns false.
		if (Tools.textLength(password) <= 18 && Tools.textLength(password) >= 6) {
			return true;
		} else {
			String temp = mActivity.getString(StringIds.password_length_hint);
			showText = String.format(ToolUtils.formatPlaceholders(temp), Integer.valueOf(6), Integer.valueOf(18));
			ToolUtils.showToast(showText);
		}
		return false;
	}

	public void onClick(View v) {
		Context context = (Activity) getContext();
		final int id = v.getId();
		if (id == ViewIds.email_login_submit) {
			hideSoftInput();
			final View rootView = getView();
			EditText emailEdit = (EditText) rootView.findViewById(ViewIds.email_login_username);
			// Final because the login callback later compares it with lastEmail.
			final String email = emailEdit.getEditableText().toString();
			EditText passEdit = (EditText) rootView.findViewById(ViewIds.email_login_password);
			String password = passEdit.getEditableText().toString();
			if (validatePassword(context, email, password)) {
				showLoading();
				int tag = KTLoginManager.loginWithUsername(email, password, new KTAccountManager.KTLoginListener() {

					@Override
					public void onLoginResult(boolean isSuccess, KTUser user, KTError error) {
						// Loading is hidden first, whatever the outcome.
						hideLoading();
						if (isSuccess) {
							ToolUtils.showToast(StringIds.login_success);
							KTLoginManager.finishLogin(getContext(), loginSettings, EmailLoginController.this);
						} else {
							if (error.code == 150202) {
								// a repeated failure of this kind for the same email offers a password reset
								failCount++;
								// Trace: a first failure for a@x gives failCount 1 with lastEmail
								// null, so lastEmail becomes a@x and a toast shows. A second
								// failure for a@x gives failCount 2 and a match, so the dialog
								// opens and failCount returns to 0.
								if (email.equals(lastEmail)) {
									if (failCount >= 2) {
										showForgotPasswordDialog();
										failCount = 0;
									} else {
										ToolUtils.showToast(error.description);
									}
								} else {
									lastEmail = email;
									ToolUtils.showToast(error.description);
								}
							} else {
								ToolUtils.showToast(error.description);
							}
						}
					}
				});
				addRequestTag(tag);
			}
		} else if (id == ViewIds.email_login_forgot_password) {
			// The forgot-password and phone links both pass the same loginSettings on to the next
			// page.
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("login_settings", loginSettings);
			ForgotPasswordController c = new ForgotPasswordController(getContext(), null, params);
			pushControllerInHorizontal(getContext(), c);
		} else if (id == ViewIds.email_login_phone) {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("login_settings", loginSettings);
			PhoneLoginController c = new PhoneLoginController(getContext(), null, params);
			pushControllerInHorizontal(getContext(), c);
		}
	}

	/**
	 * Cancel does nothing in its own listener; the positive button opens the same reset page as
	 * the forgot-password link.
	 */
	private void showForgotPasswordDialog() {
		Context context = getContext();
		CustomDialog builder = new CustomDialog(context, LayoutIds.alert_dialog);
		builder.setMessage(context.getString(StringIds.login_failed_repeatedly));
		builder.setNegativeButton(context.getString(StringIds.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.setPositiveButton(context.getString(StringIds.forgot_password), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("login_settings", loginSettings);
				ForgotPasswordController c = new ForgotPasswordController(getContext(), null, params);
				pushControllerInHorizontal(getContext(), c);
			}
		});
		builder.show();
	}

	@Override
	protected int[] viewsHasClickEvent() {
		return new int[] { ViewIds.email_login_submit, ViewIds.email_login_forgot_password, ViewIds.email_login_phone };
	}

	@Override
	protected int getSkin() {
		// Reads loginSettings directly, so it must be set before the skin is requested.
		return loginSettings.requestCode;
	}

	@Override
	protected void applySkin(Context context, View view, int skin) {
	}

}
