/*
 * Public static account API that forwards login, logout, nickname and sync-login calls to
 * KTLoginManager and profile lookups to KTAccountManagerInternal. Login state is not stored here:
 * isLoggedIn and currentAccount both derive it from KTLoginManager.getLoginUser on each call.
 * Results of the asynchronous calls come back through the nested listener interfaces, each
 * reporting a success flag, the resulting KTUser and a KTError.
 */
package com.elmetia.open;

import com.elmetia.account.KTAccountManagerInternal;
import com.elmetia.forum.User;
import com.elmetia.login.KTLoginManager;

public class KTAccountManager {

    private static final String TAG = "KTAccountManager";

    /**
     * 设置登录状态变更监听
     */
    public static void setLoginStatusChangedListener(
            OnLoginStatusChangedListener listener) {
        KTLoginManager.setLoginStatusListener(listener);
    }

    /**
     * 显示登录界面
     */
    public static void showLoginView(boolean closeable, KTLoginListener listener) {
        // The second argument is always passed as 0 from this entry point; only closeable and the
        // listener come from the caller.
        KTLoginManager.showLoginPage(closeable, 0, listener);
    }

    /**
     * 获取用户信息
     */
    public static void userProfile(String userId, OnGetUserInfoListener listener) {
        KTAccountManagerInternal.userProfile(userId, listener);
    }

    /**
     * 判断用户是否登录
     *
     * @return true：已登录
     */
    public static boolean isLoggedIn() {
        // Logged in means only that KTLoginManager currently holds a non-null login user; nothing
        // is checked against a server here.
        if (KTLoginManager.getLoginUser() != null) {
            return true;
        }
        return false;
    }

    /**
     * 获取当前登录用户信息
     */
    public static KTUser currentAccount() {
        User user = KTLoginManager.getLoginUser();
        if (user == null)
        {
            return null;
        }
        // The internal User is turned into the public KTUser with toKTUser on every call, so
        // callers get the public type, or null when nobody is logged in.
        KTUser ktUser = user.toKTUser();
        return ktUser;
    }

    /**
     * 游戏账号和KTPlay账号同步登录
     *
     * @param gameUserId 游戏账号id
     * @param listener   登录回调
     */
    public static void loginWithGameUser(String gameUserId, KTGameUserLoginListener listener) {
        // The sync sign-on flag is set before the login request starts, so it is already true when
        // loginWithGameUserId runs; nothing in this class sets it back to false.
        KTLoginManager.setSyncSignOn(true);
        KTLoginManager.loginWithGameUserId(gameUserId, listener);
    }

    /**
     * 设置用户昵称
     */
    public static void setNickname(String nickname, OnSetNicknameListener listener) {
        KTLoginManager.setNickname(nickname, listener);
    }

    /**
     * 登出
     */
    public static void logout() {
        KTLoginManager.logout();
    }

    /**
     * 登录回调
     */
    public interface KTLoginListener {
         void onLoginResult(boolean successful, KTUser user, KTError error);
    }


    /**
     * 账号登录回调
     */
    public interface KTGameUserLoginListener {
         /**
          * The game user id is passed back in the result, so one listener can tell which game
          * account the outcome belongs to.
          */
         void onLoginResult(boolean successful, String gameUserId, KTUser user, KTError error);
    }

    /**
     * 登录状态改变监听
     */
    public interface OnLoginStatusChangedListener {
         void onLoginStatusChanged(boolean isLoggedIn, KTUser user);
    }

    /**
     * 获取用户信息回调
     */
    public interface OnGetUserInfoListener {
         void onGetUserInfoResult(boolean successful, String userId, KTUser user, KTError error);
    }


    /**
     * 设置昵称回调
     */
    public interface OnSetNicknameListener {
         void onSetNicknameResult(boolean successful, String nickname, KTUser user, KTError error);
    }

}
