package com.elmetia.validation;

import android.view.View;

/**
 * 表单验证器: enables the submit button only while every condition is fulfilled.
 */
public class FormValidator extends ConditionGroup {

	private View submitButton;

	public FormValidator(View submitButton) {
		super();
		this.submitButton = submitButton;
	}

	@Override
	protected void onStateChanged(boolean valid) {
		if (submitButton != null) {
			submitButton.setEnabled(valid);
		}
	}

	@Override
	protected void onDispose() {
		submitButton = null;
	}
}
