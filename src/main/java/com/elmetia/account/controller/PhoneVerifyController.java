/*
 * Shared logic for phone forms. onViewCreated wraps the submit view, and the get-code view when
 * present, in FormValidator objects and attaches input conditions: the phone rules gate both,
 * while password and code gate only submit. The get-code button also waits on the shared countdown
 * timer from ToolUtils.getCache(). A country picked from the menu is stored in selectedCountry;
 * updateCountryDisplay shows it, turns an 11-length rule on only for "CN" and empties the inputs.
 * A successful code request starts the timer, whose callbacks re-check the resend condition and
 * rewrite the button text. onDestroy detaches the listener and disposes the validators.
 */
package com.elmetia.account.controller;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.util.BoundedCache;
import com.lanvotec.util.DisplayUtil;
import com.elmetia.account.api.AccountApi;
import com.elmetia.controller.BaseController;
import com.elmetia.core.CountryList;
import com.elmetia.core.page.PageUtils;
import com.elmetia.forum.ErrorInfo;
import com.elmetia.res.ids.StringIds;
import com.elmetia.tools.ToolUtils;
import com.elmetia.validation.FormValidator;
import com.elmetia.validation.FormatRule;
import com.elmetia.validation.LengthRule;
import com.elmetia.validation.NonEmptyRule;
import com.elmetia.validation.TextFieldCondition;
import com.elmetia.validation.ValidationCondition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Base for phone forms. Subclasses return view ids, and 0 means that view is absent and gets no
 * validation. The id from getSendCodeViewId is the get-code button,
 * getVerifyCodeViewId the code field, getCountryViewId the country button. The submit
 * id must be non-zero, because submitButton is used unchecked.
 */
public abstract class PhoneVerifyController extends BaseController implements BoundedCache.Listener {
	private TextFieldCondition phoneInput;
	private TextFieldCondition verifyCodeInput;
	private TextFieldCondition passwordInput;

	/**
	 * Fields are read by role in this class. hint is the country code that is compared with "CN"
	 * and passed to findCountry. description is the dialing prefix that is sent as the area code
	 * and shown after "+". title is the menu name and the identity check on reselection. The field
	 * may stay null when a lookup finds nothing, and both click paths then return early or fall
	 * back to the locale.
	 */
	protected ErrorInfo selectedCountry;
	private FormValidator getCodeButton;
	private FormValidator submitButton;
	/**
	 * Created only in the send-code branch, the same branch that registers this controller as the
	 * timer listener, so the timer callbacks that use it only arrive when it exists.
	 */
	private ValidationCondition resendCondition;
	/**
	 * Created on the first "CN" selection and then reused, so that removeRule is given the same
	 * instance that addRule added.
	 */
	private ValidationCondition.ValidationRule phoneLengthFilter;

	public PhoneVerifyController(Context activity, Intent intent, HashMap<String, Object> paramObjects) {
		super(activity, intent, paramObjects);
	}

	@Override
	protected void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);

		// The submit validator is built first because the phone, password and code branches below
		// add conditions to it without a null check.
		int resId = getSubmitViewId();
		if (resId != 0) {
			submitButton = new FormValidator(view.findViewById(resId));
		}
		resId = getSendCodeViewId();
		if (resId != 0) {
			getCodeButton = new FormValidator(view.findViewById(resId));
			final BoundedCache timer = ToolUtils.getCache();
			// The timer is shared through ToolUtils.getCache(); this listener routes onStart,
			// onTick and onFinish to this controller.
			timer.setListener(this);
			resendCondition = new ValidationCondition() {

				@Override
				public boolean isValid() {
					// A new code can be requested only when no countdown is running. onStart and
					// onFinish call notifyHandlers so the button state follows the timer.
					return !timer.isRunning();
				}
			};
			getCodeButton.addCondition(resendCondition);
		}

		resId = getPhoneViewId();
		if (resId != 0) {
			phoneInput = new TextFieldCondition((TextView) view.findViewById(resId));
			phoneInput.addRule(NonEmptyRule.getInstance());
			phoneInput.addRule(new FormatRule(2));
			// One phone condition object gates both buttons, so a phone rule added later in
			// updateCountryDisplay affects both.
			submitButton.addCondition(phoneInput);
			if (getCodeButton != null) {
				getCodeButton.addCondition(phoneInput);
			}
		}
		resId = getPasswordViewId();
		if (resId != 0) {
			TextView passwordInputView = (TextView) view.findViewById(resId);
			passwordInputView.setVisibility(View.VISIBLE);
			passwordInput = new TextFieldCondition(passwordInputView);
			PageUtils.applyDefaultCondition(passwordInput);
			submitButton.addCondition(passwordInput);
		}
		resId = getVerifyCodeViewId();
		if (resId != 0) {
			verifyCodeInput = new TextFieldCondition((TextView) view.findViewById(resId));
			verifyCodeInput.addRule(NonEmptyRule.getInstance());
			verifyCodeInput.addRule(new FormatRule(2));
			submitButton.addCondition(verifyCodeInput);
		}
		resId = getCountryViewId();
		if (resId != 0) {
			// The initial country comes from the device locale. updateCountryDisplay then empties
			// the inputs, so subclasses that prefill fields must do it after this method.
			Locale defaultLocale = context.getResources().getConfiguration().locale;
			String countryCode = defaultLocale.getCountry();
			if (countryCode != null) {
				selectedCountry = CountryList.findCountry(context, countryCode);
				updateCountryDisplay();
			}
		}

		// Refresh runs after every condition is attached, so the first button state reflects all
		// of them.
		if (getCodeButton != null) {
			getCodeButton.refresh();
		}
		submitButton.refresh();

	}

	protected abstract int getSendCodeViewId();

	protected abstract int getVerifyCodeViewId();

	protected abstract int getCountryViewId();

	protected abstract int getSubmitViewId();

	protected abstract int getPhoneViewId();

	protected abstract int getPasswordViewId();

	protected abstract int getVerifyPurpose();

	/**
	 * Shows hint, "+" and description together; for example, hint "US" and description "1" give
	 * "US+1". phoneInput is used here without a check, so a subclass with a country button also
	 * needs a phone view.
	 */
	protected void updateCountryDisplay() {
		if (selectedCountry != null) {
			TextView tv = (TextView) getView().findViewById(getCountryViewId());
			tv.setText(selectedCountry.hint + "+" + selectedCountry.description);
			if ("CN".equalsIgnoreCase(selectedCountry.hint)) {
				if (phoneLengthFilter == null) {
					phoneLengthFilter = new LengthRule(11);
				}
				phoneInput.addRule(phoneLengthFilter);
				phoneInput.notifyHandlers();
			} else {
				phoneInput.removeRule(phoneLengthFilter);
				phoneInput.notifyHandlers();
			}
			// Each country change empties the phone, password and code fields so that no input is
			// carried over to the new country's rules.
			int resId = getPhoneViewId();
			if (resId != 0) {
				EditText et = (EditText) getView().findViewById(resId);
				et.setText("");
			}
			resId = getPasswordViewId();
			if (resId != 0) {
				EditText et = (EditText) getView().findViewById(resId);
				et.setText("");
			}
			resId = getVerifyCodeViewId();
			if (resId != 0) {
				EditText et = (EditText) getView().findViewById(resId);
				et.setText("");
			}
		}
	}

	public void onClick(final View v) {
		int id = v.getId();
		if (id == getSendCodeViewId()) {
			if (selectedCountry == null) {
				return;
			}
			String phoneAreaCode = selectedCountry.description;
			String phoneNumber = ((TextView) getView().findViewById(getPhoneViewId())).getText().toString();
			// The button is disabled so it cannot trigger a second request while one is pending.
			// Only the failure path re-enables it directly.
			v.setEnabled(false);
			int tag = AccountApi.sendVerifyCode(phoneAreaCode, phoneNumber, getVerifyPurpose(), new KTNetRequestListener() {

				@Override
				public void onNetRequestComplete(KTNetRequest request, boolean isSuccess, Object successObject,
						Object failObject) {
					if (isSuccess) {
						BoundedCache timer = ToolUtils.getCache();
						// The isRunning check keeps a second success from restarting a countdown
						// that is already in progress.
						if (!timer.isRunning()) {
							timer.start();
						}
						ToolUtils.showToast(StringIds.verify_code_sent);
					} else {
						v.setEnabled(true);
						PageUtils.showError(failObject);
					}
				}
			});
			addRequestTag(tag);
		} else if (id == getCountryViewId()) {
			final Context context = getContext();
			DisplayUtil.hideKeyboard(getView());
			// Chooses the row to preselect in the menu: the current selection, or the locale
			// country when none is selected. ArrayList.indexOf returns -1 when no match is found,
			// and that -1 is passed to showMenu.
			ErrorInfo currentCountry = null;
			if (selectedCountry != null) {
				currentCountry = CountryList.findCountry(getContext(), selectedCountry.hint);
			} else {
				Locale defaultLocale = getContext().getResources().getConfiguration().locale;
				String countryCode = defaultLocale.getCountry();
				currentCountry = CountryList.findCountry(getContext(), countryCode);
			}
			ArrayList<ErrorInfo> countries = CountryList.getCountries(context);
			int currentIndex = countries.indexOf(currentCountry);
			PageUtils.showMenu(context, context.getString(StringIds.select_country), countries, currentIndex, getView(),
					new PageUtils.MenuListener() {

						@Override
						public void onItemSelected(int index, Object target) {
							ErrorInfo newSelectedCountry = (ErrorInfo) target;
							// Picking the same country again (equal title) skips
							// updateCountryDisplay, so the typed inputs are kept.
							if (selectedCountry == null || !selectedCountry.title.equals(newSelectedCountry.title)) {
								selectedCountry = newSelectedCountry;
								updateCountryDisplay();
							}
						}

						@Override
						public String getItemTitle(Object target) {
							ErrorInfo info = (ErrorInfo) target;
							// Menu label; for example, title "Canada" and description "1" give
							// "Canada( +1 )".
							return info.title + "( +" + info.description + " )";
						}

						@Override
						public void onMenuDismissed() {

						}
					});
		}
	}

	@Override
	public void onDestroy(Context c) {
		// The timer is shared and may keep counting after this page closes, so the listener is
		// cleared before the validators are disposed.
		ToolUtils.getCache().setListener(null);
		submitButton.dispose();
		if (getCodeButton != null) {
			getCodeButton.dispose();
		}
		super.onDestroy(c);
	}

	protected FormValidator getSubmitButton() {
		return submitButton;
	}

	@Override
	public void onStart(BoundedCache timer) {
		// The countdown has just begun, so the resend condition is re-evaluated and the get-code
		// button is blocked.
		resendCondition.notifyHandlers();
	}

	@Override
	public void onTick(BoundedCache timer, int reminderInSeconds) {
		TextView tv = (TextView) getView().findViewById(getSendCodeViewId());
		// The localized format string is passed through formatPlaceholders and then filled with
		// the remaining seconds.
		tv.setText(String.format(ToolUtils.formatPlaceholders(getContext().getString(StringIds.verify_code_countdown_format)), reminderInSeconds));
	}

	@Override
	public void onFinish(BoundedCache timer) {
		// Re-evaluates the resend condition now that the timer has stopped, and restores the
		// button's normal label.
		resendCondition.notifyHandlers();
		TextView tv = (TextView) getView().findViewById(getSendCodeViewId());
		tv.setText(getContext().getString(StringIds.get_verify_code));
	}
}
