/*
 * Keeps the signed-in user in static state and runs the ways of signing in, registering and
 * signing out against AccountApi. Most login methods first record single-sign-on details when sync
 * sign-on is on, then send an asynchronous request and pass its response to handleLoginResult.
 * handleLoginResult stores the user as Base64 JSON in preferences, remembers last-used identifiers
 * and notifies the caller's listener. showLoginPage posts to the main thread to build the login
 * dialog, and DismissAwareLoginListener holds the outcome until the dialog's dismiss notification
 * arrives. setLoginUser is the only code that replaces the current user, and it posts the login,
 * logout and avatar notifications.
 */
package com.elmetia.login;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.notification.NotificationData;
import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.KTPluginExecutor.Callback;
import com.lanvotec.plugin.sns.KTSNS;
import com.lanvotec.plugin.sns.KTSNSAccount;
import com.lanvotec.plugin.sns.KTSNSUser;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.Persistence;
import com.lanvotec.util.bitmap.ImageLoadListener;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.account.api.AccountApi;
import com.elmetia.account.controller.AccountListController;
import com.elmetia.account.controller.SnsLoginController;
import com.elmetia.analytics.Analytics;
import com.elmetia.controller.BaseController;
import com.elmetia.core.ElmeTiaAPIInternal.OnResetPasswordListener;
import com.elmetia.core.ElmeTiaCore;
import com.elmetia.forum.ErrorInfo;
import com.elmetia.forum.BaseInfo;
import com.elmetia.forum.SsoDisabledState;
import com.elmetia.forum.User;
import com.elmetia.open.KTAccountManager;
import com.elmetia.open.KTAccountManager.KTGameUserLoginListener;
import com.elmetia.open.KTAccountManager.KTLoginListener;
import com.elmetia.open.KTAccountManager.OnLoginStatusChangedListener;
import com.elmetia.open.KTAccountManager.OnSetNicknameListener;
import com.elmetia.open.KTError;
import com.elmetia.open.KTUser;
import com.elmetia.res.ids.DrawableIds;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.ViewIds;
import com.elmetia.tools.IconsLoader;
import com.elmetia.tools.SoundPlayer;
import com.elmetia.tools.Tools;
import com.elmetia.widget.ControllerStack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

/**
 * 登陆
 */
public class KTLoginManager {

    /**
     * The current user; null means logged out. It is assigned only in setLoginUser, so every
     * change goes through that method's notifications.
     */
    private static User loginUser = null;
    /**
     * The single status listener; setting a new one replaces the old. notifyLoginStatusChanged
     * reads it on the main thread.
     */
    private static KTAccountManager.OnLoginStatusChangedListener statusListener;

    /**
     * When true, each login or register method first saves an SsoLoginInfo record before sending
     * its request.
     */
    private static boolean syncSignOn;
    private static String cachedNickname = null;


    /**
     * Reloads the user persisted by saveLoginUser without writing it back. Because the previous
     * value is normally null, a restored user counts as a change and posts the login
     * notifications.
     */
    public static final void restoreLoginUser(Context context) {
        User user = loadLoginUser(context);
        setLoginUser(user, false);
    }

    /**
     * Each call builds a new Handler on the main looper, so showLoginDialog runs on the UI thread
     * even when showLoginPage is called from another thread. Only message what 0 is handled.
     */
    private static Handler createLoginHandler() {
        return new Handler(Looper.getMainLooper(), new Handler.Callback() {
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                case 0:
                    showLoginDialog((LoginParams) msg.obj);
                    break;
                }

                return false;
            }
        });
    }


    /**
     * Defers the login result until the dialog's dismiss notification arrives, so the caller hears
     * back once per dialog session, whether the user logged in, failed or just closed it.
     */
    static class DismissAwareLoginListener implements KTAccountManager.KTLoginListener, Observer {

        private KTAccountManager.KTLoginListener externalListener;
        private KTUser loginUser;
        private boolean loginSuccess;
        private KTError loginError;

        DismissAwareLoginListener(KTAccountManager.KTLoginListener externalLoginListener) {
            externalListener = externalLoginListener;
            // Registers for the dismiss notification at construction. update unregisters, so at
            // most one dismissal is delivered.
            NotificationCenter.addObserver(this,"com.elmetia.notification.login.dismiss");

        }

        /**
         * Only records the outcome; nothing is passed on here. A later call overwrites an earlier
         * one, so the last result before dismissal wins.
         */
        public void onLoginResult(boolean success, KTUser loginUser, KTError error) {
            this.loginUser = loginUser;
            loginSuccess = success;
            loginError = error;
        }

        public void update(Observable observable, Object data) {
            // Unregisters before anything else, so even a notification that does not match the
            // name ends this listener's life.
            NotificationCenter.removeObserver(this);
            NotificationData nd = (NotificationData)data;
            if(nd.matchesName("com.elmetia.notification.login.dismiss")){
                if (externalListener != null) {
                    if(!loginSuccess){
                        // Covers logins that finished without calling this listener, such as
                        // finishLoginAndClose with loginType 1, by checking the shared static user
                        // instead.
                        loginSuccess = KTLoginManager.isLoggedIn();
                        if(loginSuccess){
                            loginUser = KTLoginManager.getLoginUser().toKTUser();
                        }
                    }
                    // If no login happened and no error was recorded, the dismissal is treated as
                    // a cancel. The caller then gets a KTError whose three texts are all
                    // "Cancelled".
                    if(!loginSuccess && loginError == null){
                        String errorStr = "Cancelled";
                        loginError = new KTError(errorStr,errorStr,errorStr);
                    }
                    externalListener.onLoginResult(loginSuccess, loginUser, loginError);

                }
            }

            // Clears all state and drops the external listener, so any later notification cannot
            // reach the caller a second time.
            loginSuccess = false;
            loginError = null;
            loginUser = null;
            externalListener = null;

        }

    }

    /**
     * Answers at once when the feature is known to be disabled or a user is already logged in.
     * Otherwise it posts to the main thread to open the dialog. The disabled check runs only after
     * BaseInfo has loaded, so before loading the dialog can still open.
     */
    public static void showLoginPage(boolean showLogo, int initToken, KTAccountManager.KTLoginListener listener) {
        if (BaseInfo.isLoaded() && !BaseInfo.isEnabled()) {
            if (listener != null) {
                String disabledMsg = "ElmeTia Feature is disabled in portal side";
                KTError error = new KTError(disabledMsg,disabledMsg,disabledMsg);
                listener.onLoginResult(false, null, error);
            }
            return;
        }
        if (isLoggedIn()) {
            if (listener != null) {
                listener.onLoginResult(true, getLoginUser().toKTUser(), null);
            }
            return;
        }

        // The wrapper, not the raw listener, ends up in params.listener, so the result waits for
        // the dialog to be dismissed.
        DismissAwareLoginListener loginListener = new DismissAwareLoginListener(listener);
        LoginParams params = new LoginParams();
        // autoLogin decides whether showLoginDialog wires up the close button or hides it.
        params.autoLogin = showLogo;
        params.showDialog = false;
        params.listener = listener;
        params.cancelable = true;
        params.listener = loginListener;
        // initToken becomes requestCode. A value of 1 makes applyDialogSkin set the content
        // background.
        params.requestCode = initToken;
        // loginType 1 makes finishLoginAndClose close the dialog through authTask instead of
        // calling the listener directly.
        params.loginType = 1;

        Handler handler = createLoginHandler();
        handler.sendMessage(handler.obtainMessage(0, params));
    }

    /**
     * The dialog that is open now. showLoginDialog checks it so only one login dialog shows at a
     * time.
     */
    static LoginDialog loginDialog;

    /**
     * Builds the dialog from a ControllerStack whose first screen depends on saved accounts.
     * Context comes from ElmeTiaCore and is cast to Activity, so that context must be an Activity.
     */
    public static void showLoginDialog(LoginParams settings) {
        // A second request while a dialog is showing is ignored, and its settings never receive
        // authTask or session.
        if (loginDialog != null && loginDialog.isShowing())
            return;

        ArrayList<SsoDisabledState> models = SsoManager.loadAccounts(ElmeTiaCore.getContext(), true);
        Context activity = ElmeTiaCore.getContext();

        ControllerStack stack = new ControllerStack(activity);
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("login_settings", settings);
        BaseController session = null;
        // The saved-account list is shown only when at least one saved account exists and
        // Tools.getLoginType() is empty. For example, two saved accounts and an empty login type
        // open AccountListController, while no saved accounts open SnsLoginController.
        if (models != null && models.size() != 0 && TextUtils.isEmpty(Tools.getLoginType())) {
            params.put("userModels", models);
            session = new AccountListController(activity, null, params);
        } else {
            session = new SnsLoginController(activity, null, params);
        }

        stack.push(activity, session, null, null);

        LoginDialog dlg = new LoginDialog(activity, stack);

        loginDialog = dlg;
        // Storing the dialog as authTask lets finishLoginAndClose close it later. session keeps
        // the first controller.
        settings.authTask = dlg;
        settings.session = session;
        ViewGroup contentView = (ViewGroup) ((Activity) activity).getLayoutInflater().inflate(LayoutIds.loginDialog, null);
        applyDialogSkin(activity, contentView, settings);
        dlg.wrapContent(contentView);

        LinearLayout ll = (LinearLayout) contentView.findViewById(ViewIds.loginHeader);
        View closeButton = contentView.findViewById(ViewIds.loginCloseButton);

        // Only autoLogin dialogs can be closed by the user. Otherwise the close button is hidden
        // and the dialog must be finished by a login flow.
        if (settings.autoLogin) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dlg.close(activity);
                }
            });
        } else {
            closeButton.setVisibility(View.GONE);
        }

        View logoMarginView = contentView.findViewById(ViewIds.loginGameLogo);
        // The logo is measured unconstrained, and half its height becomes top padding on the
        // background, so the logo overlaps the panel's top edge. For example, a 120 px logo gives
        // 60 px padding.
        logoMarginView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int height = logoMarginView.getMeasuredHeight();
        View backgroundContentView = contentView.findViewById(ViewIds.loginBackground);
        backgroundContentView.setPadding(0, height / 2, 0, 0);
        // The stack's view is added after show, into the inflated loginContent container.
        dlg.show();
        ViewGroup contentWrapper = (ViewGroup) contentView.findViewById(ViewIds.loginContent);
        contentWrapper.addView(stack.getView());
        Analytics.logUsage(activity);
    }



    /**
     * The only skin change is the content background for requestCode 1. Any other code leaves the
     * layout's default.
     */
    private static void applyDialogSkin(Context activity, View contentView, LoginParams settings) {
        if (settings.requestCode == 1) {
            View contentWrapper = contentView.findViewById(ViewIds.loginContent);
            contentWrapper.setBackgroundResource(DrawableIds.loginContentBackground);
        }
    }


    /**
     * 通知其他人自己注册了
     */
    private static void broadcastAccountRegister() {
        NotificationData nd = new NotificationData("elmetia.notification.account.register");
        // The payload is the current static user, so this must run after setLoginUserAndSave has
        // stored the new user, as it does in handleLoginResult.
        nd.payload = getLoginUser();
        NotificationCenter.postNotification(nd);
    }

    /**
     * Logs in by game user id. The caller's four-argument listener is adapted to KTLoginListener,
     * with gameUserId added to each result. Returns the AccountApi request tag.
     */
    public static final int loginWithGameUserId(final String gameUserId, final KTGameUserLoginListener listener) {

        if (isSyncSignOn()) {
            SsoLoginInfo info = new SsoLoginInfo();
            // loginType 4 is stored with only gameUserId filled in.
            info.loginType = 4;
            info.gameUserId = gameUserId;
            info.saveToPrefs(ElmeTiaCore.getContext());
        }

        final int tag = AccountApi.loginByGameUser(gameUserId, new KTNetRequestListener() {

            public void onNetRequestComplete(KTNetRequest request, boolean complete, Object downloadedData,
                    Object failureData) {

                // handleLoginResult stores the user and notifies first. Only after that is the
                // extra register-dispatch notification posted for new accounts.
                handleLoginResult(complete,downloadedData,failureData,new KTLoginListener() {
                    public void onLoginResult(boolean success, KTUser user, KTError error) {
                        if(listener != null){
                            listener.onLoginResult(success,gameUserId,user,error);
                        }
                    }
                });

                if (complete) {
                    // On success downloadedData is assumed to be a User. This notification is
                    // separate from the register broadcast that handleLoginResult already posts
                    // for a new user.
                    User user = (User) downloadedData;
                    if (user.newRegistered) {
                        NotificationCenter.postNotification("elmetia.notification.dispatch.account.register");
                    }
                }
            }

        });

        return tag;
    }

    /**
     * Username and password login. With sync sign-on the credentials are saved as loginType 2
     * before the request. Returns the request tag.
     */
    public static final int loginWithUsername(String username, String password, final KTLoginListener listener) {

        if (isSyncSignOn()) {
            SsoLoginInfo info = new SsoLoginInfo();
            info.loginType = 2;
            info.username = username;
            info.password = password;
            info.saveToPrefs(ElmeTiaCore.getContext());

        }

        final int tag = AccountApi.loginByNickname(username, password, new KTNetRequestListener() {

            public void onNetRequestComplete(KTNetRequest request, boolean complete, Object downloadedData,
                    Object failureData) {
                handleLoginResult(complete,downloadedData,failureData,listener);
            }
        });

        return tag;
    }

    /**
     * Logs in with a platform code plus a selection token and index. It has no sync-sign-on record
     * step.
     */
    public static final int loginWithPlatformCode(String playformLoginCode, String selectToken, int selectIndex, final KTLoginListener listener) {
        final int tag = AccountApi.loginByPlatformGameAccess(playformLoginCode, selectToken, selectIndex, new KTNetRequestListener() {

            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean complete, Object downloadedData, Object failureData) {
                handleLoginResult(complete,downloadedData,failureData,listener);
            }
        });

        return tag;
    }

    /**
     * Despite the name, this sends AccountApi.registerByPhone with the verification code. The
     * request uses countryInfo.description, while the SSO record stores countryInfo.hint.
     */
    public static final int loginWithPhoneVerifyCode(ErrorInfo countryInfo, String phone, String password, String verifyCode, final KTLoginListener listener) {
        if (isSyncSignOn()) {
            SsoLoginInfo info = new SsoLoginInfo();
            info.loginType = 5;
            info.phone = phone;
            info.password = password;
            info.countryCode = countryInfo.hint;
            info.saveToPrefs(ElmeTiaCore.getContext());
        }

        final int tag = AccountApi.registerByPhone(countryInfo.description, phone, password, verifyCode, new KTNetRequestListener() {

            public void onNetRequestComplete(KTNetRequest request, boolean complete, Object downloadedData,
                    Object failureData) {
                handleLoginResult(complete,downloadedData,failureData,listener);
            }
        });

        return tag;
    }

    /**
     * Phone and password login. It records the same loginType 5 SSO data as
     * loginWithPhoneVerifyCode and sends countryInfo.description as the country value.
     */
    public static final int loginWithPhonePassword(ErrorInfo countryInfo, String phone, String password, final KTLoginListener listener) {
        if (isSyncSignOn()) {
            SsoLoginInfo info = new SsoLoginInfo();
            info.loginType = 5;
            info.phone = phone;
            info.password = password;
            info.countryCode = countryInfo.hint;
            info.saveToPrefs(ElmeTiaCore.getContext());
        }

        final int task = AccountApi.loginByPhone(countryInfo.description, phone, password, new KTNetRequestListener() {

            public void onNetRequestComplete(KTNetRequest request, boolean complete, Object downloadedData,
                    Object failureData) {
                handleLoginResult(complete,downloadedData,failureData,listener);
            }
        });

        return task;
    }

    /**
     * Registers a username account. The SSO record is the same loginType 2 data that
     * loginWithUsername writes, and a successful registration logs the user in through
     * handleLoginResult.
     */
    public static final int registerWithUsername(String username, String password, final KTLoginListener listener) {
        if (isSyncSignOn()) {
            SsoLoginInfo info = new SsoLoginInfo();
            info.loginType = 2;
            info.username = username;
            info.password = password;
            info.saveToPrefs(ElmeTiaCore.getContext());
        }

        final int tag = AccountApi.registerByNickname(username, password, new KTNetRequestListener() {

            public void onNetRequestComplete(KTNetRequest request, boolean complete, Object downloadedData,
                    Object failureData) {
                handleLoginResult(complete,downloadedData,failureData,listener);
            }
        });
        return tag;
    }

    /**
     * Logs in or registers by SNS user id. After success it copies the returned user and fills it
     * from the SNS profile. Here sync is not forced, so the copy is uploaded only when an avatar
     * is missing or the user needs a nickname.
     */
    public static final int loginWithSns(final String socialType, KTSNSUser user, final KTLoginListener listener) {

        if (isSyncSignOn()) {
            SsoLoginInfo info = new SsoLoginInfo();
            info.loginType = 3;
            info.snsType = socialType;
            info.snsUserId = user.getUserId();
            info.saveToPrefs(ElmeTiaCore.getContext());
        }

        final String userId = user.getUserId();
        final KTSNSUser snsUser = user;

        final int tag = AccountApi.loginOrRegisterBySns(socialType, userId, new KTNetRequestListener() {

            public void onNetRequestComplete(KTNetRequest request, boolean complete, Object downloadedData,
                    Object failureData) {
                // The SNS user id is attached to the error as context before listeners see it, so
                // failure handlers can tell which account failed.
                if (failureData != null) {
                    KTError error = (KTError) failureData;
                    error.context = userId;
                }
                handleLoginResult(complete,downloadedData,failureData,listener);

                if (complete) {
                    // A copy is changed so the stored login user stays unchanged until the profile
                    // upload succeeds and syncSnsUserProfile copies the server's values back.
                    User u = ((User) downloadedData).copy();
                    syncSnsUserProfile(u, snsUser, false);
                }
            }
        });
        return tag;
    }

    /**
     * Runs the SNS plugin's authorization, then logs in with the account it returns. Plugin
     * failures become a failed login result through notifyPluginError.
     */
    public static final void authorizeSnsLogin(final String platformType, final KTLoginListener listener) {
        KTSNS
                .authorize(ElmeTiaCore.getContext(), platformType, new Callback() {

                    public void onExecutionSuccess(Object obj) {
                        KTSNSAccount user = (KTSNSAccount) obj;
                        if (user != null) {
                            loginWithSns(platformType, user.toSNSUser(), listener);
                        } else {
                            // Reached only when obj is null. The cast then yields null, and
                            // notifyPluginError reports the generic "SNS Plugin Error".
                            KTLoginManager.notifyPluginError((KTPluginError) obj, listener);
                        }
                    }

                    public void onExecutionFailure(KTPluginError errorObj) {
                        KTLoginManager.notifyPluginError(errorObj, listener);
                    }
                });
    }

    /**
     * Login only, through AccountApi.loginBySns, by a known SNS id. It does not register and does
     * not sync the SNS profile.
     */
    public static final int loginWithSnsId(final String socialType, String snsId, final KTLoginListener listener) {
        if (isSyncSignOn()) {
            SsoLoginInfo info = new SsoLoginInfo();
            info.loginType = 3;
            info.snsType = socialType;
            info.snsUserId = snsId;
            info.saveToPrefs(ElmeTiaCore.getContext());
        }

        final String userId = snsId;
        final int tag = AccountApi.loginBySns(socialType, snsId, new KTNetRequestListener() {

            public void onNetRequestComplete(KTNetRequest request, boolean complete, Object downloadedData,
                    Object failureData) {
                if (failureData != null) {
                    KTError error = (KTError) failureData;
                    error.context = userId;
                }
                handleLoginResult(complete,downloadedData,failureData,listener);
            }
        });

        return tag;
    }

    /**
     * Like authorizeSnsLogin, but only the authorized account's user id goes on to loginWithSnsId.
     */
    public static final void authorizeSnsLoginWithId(final String platformType, final KTLoginListener listener) {
        KTSNS
                .authorize(ElmeTiaCore.getContext(), platformType, new Callback() {

                    public void onExecutionSuccess(Object obj) {
                        KTSNSAccount user = (KTSNSAccount) obj;
                        if (user != null) {
                            loginWithSnsId(platformType, user.getUserId(), listener);
                        } else {
                            KTLoginManager.notifyPluginError((KTPluginError) obj, listener);
                        }
                    }

                    public void onExecutionFailure(KTPluginError errorObj) {
                        KTLoginManager.notifyPluginError(errorObj, listener);
                    }
                });
    }

    /**
     * Turns a plugin error into a KTError and keeps its code. A null plugin error becomes a
     * generic error whose three texts are all "SNS Plugin Error". Nothing happens without a
     * listener.
     */
    private static final void notifyPluginError(KTPluginError errorObj, KTLoginListener listener) {
        if (listener != null) {
            if (errorObj != null) {
                KTError error = new KTError(errorObj.description,errorObj.failureReason,errorObj.recoverySuggestion);
                error.code = errorObj.code;
                listener.onLoginResult(false, null, error);
            } else {
                String errorStr = "SNS Plugin Error";
                KTError error = new KTError(errorStr,errorStr,errorStr);
                listener.onLoginResult(false, null, error);
            }
        }
    }

    /**
     * Asks the server to start a password reset for the email and reports success or the server's
     * KTError. The email is echoed back in both cases.
     */
    public static final void resetPassword(final String email, final OnResetPasswordListener listener) {
        AccountApi.forgetPassword(email, new KTNetRequestListener() {

        public void onNetRequestComplete(KTNetRequest request, boolean complete, Object downloadedData, Object failureData){
            if (listener != null) {
                    if (complete) {
                        listener.onResetPasswordResult(true, email, null);
                    } else {
                        KTError error = (KTError) failureData;
                        listener.onResetPasswordResult(false, email, error);
                    }
                }
            }
        });
    }

    /**
     * Fails at once with the unauthorized error (code 11101) when no one is logged in. Otherwise
     * it sends a copy of the user with the new nickname, so the stored user is not changed by this
     * method.
     */
    public static final void setNickname(final String nickname, final OnSetNicknameListener listener) {
        if (!isLoggedIn()) {
            if (listener != null) {
                listener.onSetNicknameResult(false, nickname, null, createUnauthorizedError());
            }
            return;
        }
        User model = getLoginUser().copy();
        model.nickname = nickname;

        AccountApi.modifyNickname(model, new KTNetRequestListener() {

            public void onNetRequestComplete(KTNetRequest request, boolean complete, Object downloadedData,
                    Object failureData) {
                // The request is still sent when listener is null; only the report is skipped.
                if (listener == null) {
                    return;
                }
                if (complete) {
                    User model = (User) downloadedData;
                    listener.onSetNicknameResult(true, nickname, model.toKTUser(), null);
                } else {
                    KTError error = (KTError) failureData;
                    listener.onSetNicknameResult(false, nickname, null, error);
                }
            }
        });
    }

    /**
     * Fetches the user's SNS profile and copies city, gender and nickname into the given user,
     * which callers pass as a copy. It uploads an avatar only when the SNS has one and the user
     * has none; otherwise it uploads the text fields when forced or when the user needs a
     * nickname.
     */
    private static void syncSnsUserProfile(final User user, final KTSNSUser snsUser, final boolean forceSync) {
        KTSNS.requestUserInfo(ElmeTiaCore.getContext(), snsUser.getSnsType(), new Callback() {

        public void onExecutionSuccess(Object obj) {
                // Shared upload callback. On success it copies four fields from the server's
                // answer into the live login user, saves it and posts one change notification per
                // field. Failures are only logged.
                final KTNetRequestListener listener = new KTNetRequestListener() {

                public void onNetRequestComplete(KTNetRequest request, boolean complete, Object downloadedData, Object failureData) {
                    if (complete) {
                        User returned = (User) downloadedData;
                        User userModel = getLoginUser();
                        // Skipped if the user logged out while the upload was running, so a logout
                        // is never undone by a late reply.
                        if(returned != null && userModel != null)
                        {
                            userModel.headUrl  = returned.headUrl;
                            userModel.city     = returned.city;
                            userModel.gender   = returned.gender;
                            userModel.nickname = returned.nickname;
                            
                            KTLoginManager.saveCurrentLoginUser(ElmeTiaCore.getContext()); // 保存数据到本地
                            
                            NotificationCenter.postNotification("elmetia.notification.account.useravatarchanged");
                            NotificationCenter.postNotification("com.elmetia.notification.account.gender.changed");
                            NotificationCenter.postNotification("com.elmetia.notification.account.city.changed");
                            NotificationCenter.postNotification("com.elmetia.notification.account.nickname.changed");
                        }
                    } else {
                        KTError error = (KTError) failureData;
                        KTLog.d("KTLoginManager", "setValueAndEventNickName.netUserAccountModifyprofile failed, errorCode = " +error.code);
                    }
                }
                };
                KTSNSUser snsUser = (KTSNSUser) obj;
                user.city = snsUser.getCity();

                user.gender = snsUser.getGender();

                KTLog.v("KTLoginManager", "syncSNS:sns.nickname=" + snsUser.getNickname());
                user.nickname = snsUser.getNickname();
                KTLog.v("KTLoginManager", "syncSNS:user.nickname=" + user.nickname);
                final String url = snsUser.getLargeAvatarUrl();
                // For example, a user with no headUrl and an SNS avatar URL gets the image
                // downloaded and sent as JPEG at quality 60. If the bitmap fails to load, the
                // profile is still sent with null image data.
                if (!TextUtils.isEmpty(url) && TextUtils.isEmpty(user.headUrl)) {
                    IconsLoader loader = new IconsLoader();
                    loader.load(url, new ImageLoadListener() {

                public void onStart() {}

                public void onLoaded(Bitmap bitmap) {
                            byte[] data = null;
                            if (bitmap != null) {
                                data = BitmapUtil.bitmapToJpeg(bitmap,60);
                            }
                            AccountApi.modifyProfile(user, null, data, listener);
                        }
                    });
                } else if (user.requireNickname || forceSync) {
                    // Without an SNS nickname nothing is uploaded, even when sync is forced.
                    if (!TextUtils.isEmpty(snsUser.getNickname())) {
                        AccountApi.modifyProfile(user, null, null, listener);
                    }
                }
            }

            // SNS profile failures are ignored, so the login that triggered the sync is not
            // affected.
            public void onExecutionFailure(KTPluginError obj) {
            }
        });
    }

    /**
     * @param requestImage
     *            是否同步 SNS 用户资料
     */
    public static final int registerWithSns(final String socialType, final KTSNSUser user, final String nickname,
            final boolean requestImage, final KTLoginListener listener) {
        // Registers through an SNS account with the chosen nickname. With requestImage set, the
        // SNS profile is synced with forceSync on, so an upload happens whenever the SNS reports a
        // nickname.
        if (isSyncSignOn()) {
            SsoLoginInfo info = new SsoLoginInfo();
            info.loginType = 3;
            info.snsType = socialType;
            info.snsUserId = user.getUserId();
            info.nickname = nickname;
            info.saveToPrefs(ElmeTiaCore.getContext());
        }

        final int tag = AccountApi.registerBySns(nickname, user.getUserId(), socialType, new KTNetRequestListener() {

            public void onNetRequestComplete(KTNetRequest request, boolean complete, Object downloadedData,
                    Object failureData) {
                // The copy is taken before handleLoginResult stores the original as the login
                // user, so the sync later changes only the copy.
                User u = complete ? ((User) downloadedData).copy() : null;
                handleLoginResult(complete,downloadedData,failureData,listener);

                if (complete && requestImage) {
                    syncSnsUserProfile(u, user, true);
                }
            }
        });
        return tag;
    }

    /**
     * @param requestImage
     *            是否同步 SNS 用户资料
     */
    public static final void authorizeSnsRegister(final String platformType, final String nickname,
            final boolean requestImage, final KTLoginListener listener) {
        // Authorizes with the SNS plugin and then registers the returned account. Errors go
        // through notifyPluginError, just as in the login variants.
        KTSNS
                .authorize(ElmeTiaCore.getContext(), platformType, new Callback() {

                    public void onExecutionSuccess(Object obj) {
                        KTSNSAccount snsAccount = (KTSNSAccount) obj;
                        if (snsAccount != null) {
                            registerWithSns(platformType, snsAccount.toSNSUser(), nickname, requestImage, listener);
                        } else {
                            KTLoginManager.notifyPluginError((KTPluginError) obj, listener);
                        }
                    }

                    public void onExecutionFailure(KTPluginError errorObj) {
                        KTLoginManager.notifyPluginError(errorObj, listener);
                    }
                });
    }

    /**
     * 获取用户信息【静态】
     *
     * @return 用户信息
     */
    public static final User getLoginUser() {
        return loginUser;
    }

    /**
     * Writes the current static user, or removes the stored entry when logged out.
     */
    public static final boolean saveCurrentLoginUser(Context context) {
        return saveLoginUser(context, getLoginUser());
    }

    /**
     * Stores the user as UTF-8 JSON, Base64-encoded, under "kt_login_user", then saves its status
     * and adds it to the saved-account list. A null user removes the key and returns true. Any
     * exception returns false, even if the string was already written.
     */
    public static final boolean saveLoginUser(Context context, User user) {

        if (user != null) {
            try {
                String json = user.toJson().toString();
                json = Base64.encodeToString(json.getBytes("utf-8"), Base64.DEFAULT);
                Persistence.saveString(context, "kt_login_user", json);
                user.saveNewStatus(context);
                // 更新到登陆列表里面
                SsoManager.saveLoginAccount(context, user);
                return true;
            } catch (Exception e) {
                return false;
            }
        } else {
            Persistence.removeKey(context, "kt_login_user");
            return true;
        }
    }

    /**
     * Reverses saveLoginUser's Base64 and JSON encoding. A missing or empty entry returns null,
     * and a corrupt entry is logged and also returns null, which reads as logged out.
     */
    private static final User loadLoginUser(Context context) {
        String json = Persistence.getPreferences(context).getString("kt_login_user", null);
        if (!TextUtils.isEmpty(json)) {
            try {
                byte[] data = Base64.decode(json, Base64.DEFAULT);
                json = new String(data, "utf-8");
                JSONObject jo = new JSONObject(json);
                return User.parse(jo);
            } catch (Exception e) {
                KTLog.e("KTLoginManager", "loadUserInfo failed", e);
                return null;
            }
        } else {
            return null;
        }
    }

    public static void setLoginUserAndSave(User user) {
        setLoginUser(user, true);
    }

    /**
     * Changes the avatar only in memory and clears the cached image. Nothing is persisted here,
     * and nothing happens when logged out.
     */
    public static final void updateAvatarUrl(String urlPath) {
        User user = getLoginUser();
        if (user != null) {
            user.headUrl = urlPath;
            user.clearAvatar();
            NotificationCenter.postNotification(new NotificationData("elmetia.notification.account.useravatarchanged"));
        }
    }

    /**
     * Replaces the current user, optionally persists it, and posts notifications only for a real
     * change. Two non-null users count as the same when their userIds are equal, so re-logging in
     * as the same account with a new object posts nothing.
     */
    public static final void setLoginUser(User user, boolean save) {
        KTLog.v("LanvotecAccount", "setLoginUser:" + user);

        boolean isDifferent = loginUser != user;
        if (loginUser != null && user != null) {
            isDifferent = !loginUser.userId.equals(user.userId);
        }

        boolean notifyAvatarChanged = false;
        if (isDifferent) {
            // The avatar notice is checked only for a change of user. It fires when either side is
            // null or when the headUrls differ in either direction. For example, going from null
            // to a user with no avatar still posts it.
            if ((loginUser == null) || (user == null) || (loginUser.headUrl != null && !loginUser.headUrl.equals(user.headUrl))
                    || (user.headUrl != null && !user.headUrl.equals(loginUser.headUrl))) {
                notifyAvatarChanged = true;
            }
        }

        // Assigned before saving and before notifications, so observers reading getLoginUser
        // already see the new user.
        loginUser = user;

        Context context = ElmeTiaCore.getContext();
        // Saving is skipped when ElmeTiaCore has no context, but the in-memory user is still
        // replaced.
        if (save && context != null) {
            saveLoginUser(context, user);
        }

        if (isDifferent) {
            // Posts login or logout depending on whether the new user is null, then the general
            // status-changed notice, each with the new user as payload.
            NotificationData nd = new NotificationData((user != null) ? "elmetia.notification.account.login" : "elmetia.notification.account.logout");
            nd.payload = user;
            NotificationCenter.postNotification(nd);

            nd = new NotificationData("elmetia.notification.account.loginstatuschanged");
            nd.payload = user;
            NotificationCenter.postNotification(nd);
        }
        if(notifyAvatarChanged)
        {
            NotificationCenter.postNotification(new NotificationData("elmetia.notification.account.useravatarchanged"));
        }
    }

    /**
     * Reads the value handleLoginResult stored after the last successful login that had a
     * non-empty username. Returns null if none was stored.
     */
    public static final String getLastLoginUsername() {
        return Persistence.getPreferences(ElmeTiaCore.getContext()).getString("kt_last_login_username", null);
    }
    /**
     * The country code comes from the user's extraInfo field as written by handleLoginResult.
     */
    public static final String getLastLoginCountryCode() {
        return Persistence.getPreferences(ElmeTiaCore.getContext()).getString("kt_last_login_countrycode", null);
    }

    public static final String getLastLoginPhoneNumber() {
        return Persistence.getPreferences(ElmeTiaCore.getContext()).getString("kt_last_login_phonenumber", null);
    }

    /**
     * The common end of every login and register request. On success downloadedData must be a
     * User; on failure failureData must be a KTError. The caller's listener is always called last,
     * after stored state has been updated.
     */
    public static final void handleLoginResult(boolean complete,Object downloadedData,Object failureData,KTLoginListener listener){
        if (complete) {
            User user = (User) downloadedData;

            // Last-used identifiers are updated only when non-empty, so a login without a phone
            // number keeps the phone stored earlier. They are written asynchronously.
            Editor e = Persistence.getEditor(ElmeTiaCore.getContext());
            if(!TextUtils.isEmpty(user.username)){
                e.putString("kt_last_login_username",user.username);
            }
            if(!TextUtils.isEmpty(user.extraInfo)){
                e.putString("kt_last_login_countrycode", user.extraInfo);
            }
            if(!TextUtils.isEmpty(user.phoneNumber)){
                e.putString("kt_last_login_phonenumber", user.phoneNumber);
            }
            Persistence.commitAsync(e);

            // Must run before the sound lookup below, which reads the userId of the newly stored
            // user.
            setLoginUserAndSave(user);

            // 读取声音设定
            boolean soundEnable = Persistence.getPreferences(ElmeTiaCore.getContext()).getBoolean("kt_sound" + KTLoginManager.getLoginUser().userId,
                    true);
            // Sound is a per-user preference keyed "kt_sound" plus userId, and defaults to on for
            // a user without one.
            SoundPlayer.setSoundEnabled(soundEnable);

            if (complete && user.newRegistered) {
                KTLoginManager.broadcastAccountRegister();
            }

            if (listener != null) {
                listener.onLoginResult(true, user.toKTUser(), null);
            }
        } else {
            KTError error = (KTError) failureData;
            switch (error.code) {
            // These two error codes also clear the stored login. Any other failure leaves the
            // current user logged in.
            case 150101:
            case 150104:
                setLoginUserAndSave((User) null);
                break;
            default:
                break;
            }

            if (listener != null) {
                listener.onLoginResult(false, null, error);
            }

        }
    }

    /**
     * Clears and saves the logged-out state, which posts logout notifications, then logs out of
     * every SNS plugin.
     */
    public static final void logout() {
        setLoginUserAndSave((User) null);

        KTSNS.logoutAll(ElmeTiaCore.getContext());
    }

    public static final boolean isLoggedIn() {
        return (loginUser != null);
    }

    public static final boolean isSyncSignOn() {
        return syncSignOn;
    }

    public static final void setSyncSignOn(boolean syncSignOn) {
        KTLoginManager.syncSignOn = syncSignOn;
    }

    /**
     * 保存同步登录信息
     */
    public static final void sendSyncSignOn() {
        // Records a bare loginType 1 SSO entry, only when sync sign-on is on.
        if (syncSignOn) {
            SsoLoginInfo info = new SsoLoginInfo();
            info.loginType = 1;
            info.saveToPrefs(ElmeTiaCore.getContext());
        }

    }

    public static final void setCachedNickname(String nickName) {
        cachedNickname = nickName;
    }
    
    /**
     * Builds a new error each time with code 11101 and the same text for all three messages.
     * setNickname uses it when no user is logged in.
     */
    public static final  KTError createUnauthorizedError()
    {
        String errorMsg = "UnauthorizeError,please login";
        KTError err = new KTError(errorMsg,errorMsg,errorMsg);
        err.code = 11101;
        return err;
    }

    public static void setLoginStatusListener(OnLoginStatusChangedListener listener) {
        statusListener = listener;
    }

    /**
     * notify listener,should post a message
     */
    public static void notifyLoginStatusChanged(final KTUser user){
        // The callback runs later on the main thread through a new Handler per call. A null user
        // reports false with no user, any other user reports true with it. Without a listener
        // nothing is posted.
        if(statusListener != null){
            Handler mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
                @Override
                public boolean handleMessage(Message arg0) {
                    if (user == null) {
                        statusListener.onLoginStatusChanged(false, null);
                    } else {
                        statusListener.onLoginStatusChanged(true, user);
                    }
                    return false;
                }
            });
            mHandler.sendEmptyMessage(0);
        }
    }

    public static void finishLogin(Context context, LoginParams params, BaseController controller) {
        finishLoginAndClose(context, params, controller, true);
    }

    /**
     * Always posts the finish notification, even when the dialog stays open. For loginType 1 with
     * a dialog, only the dialog is closed and the listener is not called here. Otherwise the
     * controller goes back and the listener gets the current user, which must not be null.
     */
    public static void finishLoginAndClose(Context context, LoginParams params, BaseController controller, boolean needClose) {

        NotificationCenter.postNotification("com.elmetia.notification.account.loginorregister.finish");

        if (!needClose)
            return; // 是否需要关闭

        if (params.loginType == 1 && params.authTask != null) {
            params.authTask.close(context);
        } else {
            controller.backInVertical(context);

            if (params.listener != null) {
                params.listener.onLoginResult(true, getLoginUser().toKTUser(), null);
            }

        }

    }
}
