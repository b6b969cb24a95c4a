/*
 * Mutable holder for one login request's settings and state: the auto-login, dialog and cancelable
 * flags default to true, alongside the listener, task, session, login type and an untyped extra
 * value.
 */
package com.elmetia.login;

import com.elmetia.controller.BaseController;
import com.elmetia.core.page.LoginTask;
import com.elmetia.open.KTAccountManager;

public class LoginParams {
    public boolean autoLogin = true;
    public boolean showDialog = true;
    public boolean cancelable = true;
    public boolean loggingIn;
    public int requestCode;
    public KTAccountManager.KTLoginListener listener;
    public LoginTask authTask;
    public BaseController session;
    public int loginType;
    public Object extra;
}
