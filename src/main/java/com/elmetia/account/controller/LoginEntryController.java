package com.elmetia.account.controller;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;

/**
 * The login page that the register page's login link opens: the user name and password login of
 * EmailLoginController, given the settings the register page passes under "login_settings" (the
 * email login reads them under "settings").
 */
public class LoginEntryController extends EmailLoginController {

	public LoginEntryController(Context context, Intent intent, HashMap<String, Object> paramObjects) {
		super(context, intent, withSettings(paramObjects));
	}

	private static HashMap<String, Object> withSettings(HashMap<String, Object> paramObjects) {
		paramObjects.put("settings", paramObjects.get("login_settings"));
		return paramObjects;
	}
}
