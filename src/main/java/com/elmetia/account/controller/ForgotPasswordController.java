/*
 * Sends a password reset email to an address the user enters, or opens ResetPasswordController.
 * Submit hides the keyboard, checks the address with isValidEmail and calls
 * AccountApi.forgetPassword behind a loading indicator. On success it shows a non-cancelable
 * dialog whose OK button goes back; on failure the error goes to PageUtils.showError. The reset
 * button opens ResetPasswordController with a new map that holds only the login settings.
 */
package com.elmetia.account.controller;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.util.DisplayUtil;
import com.elmetia.account.api.AccountApi;
import com.elmetia.controller.BaseController;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.TitleBarFactory;
import com.elmetia.login.LoginParams;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.res.ids.ViewIds;
import com.elmetia.tools.ToolUtils;
import com.elmetia.validation.FormValidator;
import com.elmetia.validation.NonEmptyRule;
import com.elmetia.validation.TextFieldCondition;
import com.elmetia.widget.CustomDialog;

import java.util.HashMap;

/**
 * 忘记密码
 */
public class ForgotPasswordController extends BaseController 
{
	private FormValidator formValidator;
	/**
	 * Taken from the caller's "login_settings" entry and read by getSkin, so callers are expected
	 * to pass it.
	 */
	private LoginParams loginSettings;

	/**
	 * 控制器
	 */
	public ForgotPasswordController(Context context, Intent intent,
			HashMap<String, Object> paramObjects) {
		super(context, intent,paramObjects);
		if (paramObjects != null)
		{
			loginSettings = (LoginParams) paramObjects.get("login_settings");
		}
	}

	/**
	 * 点击事件
	 */
	public void onClick(View v) 
	{
		int id = v.getId();
		// The context is cast to Activity because the dialog and the back navigation in the
		// callback need one.
		final Activity activity = (Activity)getContext();
		if (id == ViewIds.forgot_password_submit)
		{
			DisplayUtil.hideKeyboard(v);			
			EditText emailEdit = (EditText) getView().findViewById(ViewIds.forgot_password_email);
			final String email = emailEdit.getEditableText().toString();
			if (this.isValidEmail(activity, email))
			{
				showLoading();
				int tag = AccountApi.forgetPassword(email, new KTNetRequestListener() {
					@Override
					public void onNetRequestComplete(KTNetRequest request,
							boolean successful, Object result, Object error) {
						// The indicator is hidden before either branch, so it is removed on
						// success and on failure alike.
						hideLoading();
						if (successful)
						{
							CustomDialog builder = new CustomDialog(activity, LayoutIds.dialog);
							builder.setMessage(String.format(ToolUtils.formatPlaceholders(activity.getString(StringIds.reset_password_email_sent)), email));
							builder.setPositiveButton(StringIds.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which)
								{
									backInHorizontal(activity);
								}
							});
							// The dialog can't be dismissed without pressing OK, so on success the
							// page leaves only through backInHorizontal.
							builder.setCancelable(false);
							builder.show();
						}
						else
						{
							PageUtils.showError(error);
						}						
					}
				});
				this.addRequestTag(tag);
			}
		}
		else if (id == ViewIds.forgot_password_reset)
		{
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("login_settings", loginSettings);
			ResetPasswordController controller = new ResetPasswordController(getContext(), null, params);
			pushControllerInHorizontal(getContext(), controller);
		}
	}
	
	@Override
	protected int[] viewsHasClickEvent()
	{
		return new int[]{ ViewIds.forgot_password_submit, ViewIds.forgot_password_reset };
	}

	@Override
	protected int getLayoutId() 
	{
		return LayoutIds.forgot_password;
	}
	
	@Override
	protected void onViewCreated(Context context, View view)
	{
		super.onViewCreated(context, view);
		// The validator is tied to the submit button and the email field with a single non-empty
		// rule; the format check is left to isValidEmail on click.
		formValidator = new FormValidator(view.findViewById(ViewIds.forgot_password_submit));
		TextFieldCondition name = new TextFieldCondition((TextView)view.findViewById(ViewIds.forgot_password_email));
		name.addRule(NonEmptyRule.getInstance());
		formValidator.addCondition(name);
		formValidator.refresh();
	}
	
	@Override
	protected void applySkin(Context context, View view, int skinId) 
	{

	}

	/**
	 * 构建标题
	 */
	@Override
	protected View createTitleBar(Context context) 
	{
		TitleBarFactory.LoaderOptions options = new TitleBarFactory.LoaderOptions();
		options.showBackButton = true;
		options.title = context.getString(StringIds.forgot_password_title);
		return TitleBarFactory.createNavBar(context, this, options);
	}
	
	private boolean isValidEmail(Context context, String email)
	{
		String warningText = null;
		if (email == null || email.length() < 1)
		{
			ToolUtils.showToast(StringIds.empty_email);
			return false;
		}
		else if (!email.matches("^([a-zA-Z0-9_.-])+@(([a-zA-Z0-9-])+\\.)+([a-zA-Z0-9]{2,4})+$"))
		{
			ToolUtils.showToast(StringIds.invalid_email);
			return false;
		}
		return true;
	}

	@Override
	protected int getSkin() 
	{
		return loginSettings.requestCode;
	}

}
