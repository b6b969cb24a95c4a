/*
 * Runs the account registration page. onViewCreated sets up the same field checks as email login
 * plus a tappable policy clause, and onClick handles submit and the switch to login. A submit that
 * passes Tools.checkPassword starts an asynchronous registration. On success it opens
 * ProfileEditController with the same loginSettings; on failure it shows the error through
 * PageUtils. The constructor subscribes to the login-or-register finish notification, and
 * handleNotification goes back a page when that notification arrives.
 */
package com.elmetia.account.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.notification.NotificationData;
import com.lanvotec.util.DisplayUtil;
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
import com.elmetia.tools.Tools;
import com.elmetia.validation.FormValidator;
import com.elmetia.validation.LengthRule;
import com.elmetia.validation.NonEmptyRule;
import com.elmetia.validation.TextFieldCondition;
import com.elmetia.widget.KTLinkableTextView;

import java.util.HashMap;

/**
 * Registration page with user name and password.
 *
 */
public class RegisterController extends BaseController {

	/**
	 * Taken from the "login_settings" entry only when params are given, otherwise null; forwarded
	 * to the profile and login-entry pages.
	 */
	private LoginParams loginSettings;
	/**
	 * Assigned in onViewCreated and disposed in onDestroy.
	 */
	private FormValidator formValidator;

	public RegisterController(Context context, Intent intent, HashMap<String, Object> paramObjects) {
		super(context, intent, paramObjects);
		NotificationCenter.addObserver(this, "com.elmetia.notification.account.loginorregister.finish");
		if (paramObjects != null) {
			loginSettings = (LoginParams) paramObjects.get("login_settings");
		}
	}

	public void onClick(View v) {
		final int id = v.getId();
		if (id == ViewIds.register_submit) {
			TextView ktUserName = (TextView) getView().findViewById(ViewIds.register_username);
			// The user name is trimmed before sending; the password is sent as typed.
			final String nickText = ktUserName.getText().toString().trim();
			TextView ktPassword = (TextView) getView().findViewById(ViewIds.register_password);
			String passText = ktPassword.getText().toString();
			// When Tools.checkPassword returns false, no loading indicator appears and no request
			// is sent.
			if (Tools.checkPassword(getContext(), passText)) {
				showLoading();
				int tag = KTLoginManager.registerWithUsername(nickText, passText, new KTAccountManager.KTLoginListener() {

					@Override
					public void onLoginResult(boolean isSuccess, KTUser user, KTError error) {
						hideLoading();
						if (isSuccess) {
							HashMap<String, Object> params = new HashMap<String, Object>();
							params.put("login_settings", loginSettings);
							ProfileEditController c = new ProfileEditController(getContext(), null, params);
							pushControllerInHorizontal(getContext(), c);
						} else {
							PageUtils.showError(error);
						}
					}
				});
				// Ties the pending registration request to this controller, as the login page
				// does.
				addRequestTag(tag);
			}
		} else if (id == ViewIds.register_login_entry) {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("login_settings", loginSettings);
			LoginEntryController c = new LoginEntryController(getContext(), null, params);
			pushControllerInHorizontal(getContext(), c);
		}
	}

	@Override
	public void onDestroy(Context context) {
		// formValidator is assigned only in onViewCreated, so this runs on the assumption that the
		// view was created.
		formValidator.dispose();
		super.onDestroy(context);
	}

	@Override
	protected int[] viewsHasClickEvent() {
		return new int[] { ViewIds.register_submit, ViewIds.register_login_entry };
	}

	@Override
	protected int getLayoutId() {
		return LayoutIds.register;
	}

	@Override
	protected View createTitleBar(Context context) {
		LoaderOptions options = new LoaderOptions();
		options.showBackButton = true;
		options.title = context.getString(StringIds.register_title);
		return TitleBarFactory.createNavBar(context, this, options);
	}

	@Override
	protected void onViewCreated(Context context, final View view) {
		super.onViewCreated(context, view);
		final Activity activity = (Activity) context;
		this.formValidator = new FormValidator(view.findViewById(ViewIds.register_submit));
		TextFieldCondition c1 = new TextFieldCondition((TextView) view.findViewById(ViewIds.register_username));
		c1.addRule(NonEmptyRule.getInstance());
		c1.addRule(new LengthRule(2, 30));
		TextFieldCondition c2 = new TextFieldCondition((TextView) view.findViewById(ViewIds.register_password));
		PageUtils.applyDefaultCondition(c2);
		this.formValidator.addCondition(c1);
		this.formValidator.addCondition(c2);
		this.formValidator.refresh();

		// The clause pattern and the click listener are set before setLinkableText receives the
		// full text. The listener reacts only when the clicked string equals the clause exactly.
		final KTLinkableTextView policyView = (KTLinkableTextView) view.findViewById(ViewIds.register_policy);
		final String full = activity.getString(StringIds.register_policy_text);
		final String clause = activity.getString(StringIds.register_policy_clause);
		policyView.addPattern(clause);
		policyView.setOnLinkClickListener(new KTLinkableTextView.OnLinkClickListener() {
			@Override
			public void onLinkClick(View textView, String clickedString) {
				if (clause.equals(clickedString)) {
					DisplayUtil.hideKeyboard(view);
					// Hides the keyboard, then loads and pushes the member page through PageUtils,
					// registering its request tag like any other request.
					RegisterController.this.addRequestTag(PageUtils.loadAndPushMember(getContext(), RegisterController.this));
					policyView.invalidate();
				}
			}
		});
		policyView.setLinkableText(full);

	}

	@Override
	protected int getSkin() {
		return loginSettings.requestCode;
	}

	@Override
	protected void applySkin(Context context, View view, int skin) {
	}

	@Override
	protected void handleNotification(NotificationData notification) {
		super.handleNotification(notification);
		if (notification.matchesName("com.elmetia.notification.account.loginorregister.finish")) {
			// Any login or registration finish notification takes this page back horizontally.
			backInHorizontal(getContext());
		}
	}

}
