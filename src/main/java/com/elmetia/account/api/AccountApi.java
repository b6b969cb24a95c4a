package com.elmetia.account.api;

import android.text.TextUtils;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.util.PasswordUtil;
import com.elmetia.core.ServerConfig;
import com.elmetia.forum.EmailModel;
import com.elmetia.forum.EmptyModel;
import com.elmetia.forum.GameSelection;
import com.elmetia.forum.Paginator;
import com.elmetia.forum.TextContent;
import com.elmetia.forum.User;
import com.elmetia.network.dispatch.NetRequestFactory;

import java.util.ArrayList;

/**
 * The user account API wrapper.
 * 
 */
public class AccountApi {

	/**
	 * Modify the nickname of the logged in user
	 * 
	 * @param user
	 *            user object containing the new information
	 * @param listener
	 *            the result callback listener
	 * @return the request ID
	 */
	public static int modifyNickname(User user, KTNetRequestListener listener) {
		// Sends only the nickname, under the nickname key, while modifyProfile sends it as
		// platform_nickname. Like modifyProfile and resetPassword, this call passes true to
		// createRequest. The login and registration calls pass false.
		KTNetRequest request = NetRequestFactory.createRequest(
				ServerConfig.buildUrl("game/user/modify_profile"), true,
				listener);
		request.addParameter("nickname", user.nickname);
		request.setHttpMethod(1);
		request.setSuccessClass(User.class);
		return NetRequestFactory.sendRequest(request);
	}

	/**
	 * Modify profile information of the logged in user
	 * 
	 * @param user
	 *            user object containing the new information
	 * @param password
	 *            the new login password
	 * @param avatarBytes
	 *            the new avatar image data
	 * @param listener
	 *            the result callback listener
	 * @return the request ID
	 */
	public static int modifyProfile(User user, String password,
			byte[] avatarBytes, KTNetRequestListener listener) {
		// City, email, gender and nickname are sent on every call, so each goes as it stands on
		// user, not only the fields that changed.
		KTNetRequest request = NetRequestFactory.createRequest(
				ServerConfig.buildUrl("user/account/modifyprofile"), true,
				listener);

		request.addParameter("city", user.city);
		request.addParameter("email", user.email);
		request.addParameter("gender", user.gender);
		request.addParameter("platform_nickname", user.nickname);

		// A null or empty password leaves the password parameter out. Any other value is sent
		// encoded, never as plain text.
		if (!TextUtils.isEmpty(password))
			request.addParameter("password", PasswordUtil.encode(password));

		// The avatar goes as a file part named headdata rather than as a plain parameter.
		request.addFile("headdata", avatarBytes);
		request.setHttpMethod(1);
		request.setSuccessClass(User.class);

		return NetRequestFactory.sendRequest(request);
	}

	/**
	 * Register by SNS user ID
	 * 
	 * @param nickname
	 *            user nickname
	 * @param snsUserId
	 *            the SNS platform user ID
	 * @param snsType
	 *            SNS type description string
	 * @param listener
	 *            the result callback listener
	 * @return the request ID
	 */
	public static int registerBySns(String nickname, String snsUserId,
			String snsType, KTNetRequestListener listener) {
		// The argument order differs from loginBySns and loginOrRegisterBySns, which take snsType
		// first.
		KTNetRequest request = NetRequestFactory.createRequest(
				ServerConfig.buildUrl("user/account/register_by_sns"), false,
				listener);
		request.addParameter("nickname", nickname);
		request.addParameter("sns_user_id", snsUserId);
		request.addParameter("snstype", snsType);
		request.setHttpMethod(1);
		request.setSuccessClass(User.class);
		return NetRequestFactory.sendRequest(request);
	}

	/**
	 * Login by Game User ID
	 * 
	 * @param loginUserId
	 *            the ID of the user who wants to log in
	 * @param listener
	 *            the result callback listener
	 * @return the request ID
	 */
	public static int loginByGameUser(String loginUserId,
			KTNetRequestListener listener) {
		KTNetRequest request = NetRequestFactory.createRequest(
				ServerConfig.buildUrl("user/account/login_by_game"), false,
				listener);
		request.addParameter("login_user_id", loginUserId);
		request.setHttpMethod(1);
		request.setSuccessClass(User.class);
		return NetRequestFactory.sendRequest(request);
	}

	/**
	 * Register by nickname and password
	 */
	public static int registerByNickname(String nickname, String password,
			KTNetRequestListener listener) {
		KTNetRequest request = NetRequestFactory.createRequest(
				ServerConfig.buildUrl("user/account/register_by_nickname"),
				false, listener);
		// The nickname is sent under the username key, as in loginByNickname.
		request.addParameter("password", PasswordUtil.encode(password));
		request.addParameter("username", nickname);
		request.setHttpMethod(1);
		request.setSuccessClass(User.class);
		return NetRequestFactory.sendRequest(request);
	}

	/**
	 * Login by nickname and password
	 */
	public static int loginByNickname(String nickname, String password,
			KTNetRequestListener listener) {
		KTNetRequest request = NetRequestFactory.createRequest(
				ServerConfig.buildUrl("user/account/login_by_nickname"), false,
				listener);

		// Every password in this class passes through PasswordUtil.encode before it is added.
		request.addParameter("password", PasswordUtil.encode(password));
		request.addParameter("username", nickname);
		request.setHttpMethod(1);
		request.setSuccessClass(User.class);

		return NetRequestFactory.sendRequest(request);
	}

	/**
	 * Login by SNS user ID
	 * 
	 * @param snsType
	 *            SNS type description string
	 * @param snsUserId
	 *            the SNS platform user ID
	 * @param listener
	 *            the result callback listener
	 * @return the request ID
	 */
	public static int loginBySns(String snsType, String snsUserId,
			KTNetRequestListener listener) {
		KTNetRequest request = NetRequestFactory.createRequest(
				ServerConfig.buildUrl("user/account/login_by_sns"), false,
				listener);
		request.addParameter("snstype", snsType);
		request.addParameter("sns_user_id", snsUserId);
		request.setHttpMethod(1);
		request.setSuccessClass(User.class);
		return NetRequestFactory.sendRequest(request);
	}

	/**
	 * Login or register by SNS user id
	 */
	public static int loginOrRegisterBySns(String snsType, String snsUserId,
			KTNetRequestListener listener) {
		KTNetRequest request = NetRequestFactory.createRequest(
				ServerConfig.buildUrl("user/account/login_register_by_sns"),
				false, listener);
		request.addParameter("snstype", snsType);
		request.addParameter("sns_user_id", snsUserId);
		request.setHttpMethod(1);
		request.setSuccessClass(User.class);
		return NetRequestFactory.sendRequest(request);
	}

	/**
	 * Send a SMS verification code
	 * 
	 * @param phoneRegionCode
	 *            the phone number's region code
	 * @param phoneNumber
	 *            the phone number
	 * @param service
	 *            the action that initiates this SMS
	 * @param listener
	 *            the result callback listener
	 * @return the request ID
	 */
	public static int sendVerifyCode(String phoneRegionCode, String phoneNumber,
			int service, KTNetRequestListener listener) {
		KTNetRequest request = NetRequestFactory.createRequest(
				ServerConfig.buildUrl("service/sms/verifycode"), false,
				listener);
		request.addParameter("phone_regioncode", phoneRegionCode);
		request.addParameter("phone_number", phoneNumber);
		// The service value is sent under the action key.
		request.addParameter("action", service);
		request.setHttpMethod(1);
		// The success result is parsed as an EmptyModel, so it carries no user data.
		request.setSuccessClass(EmptyModel.class);
		return NetRequestFactory.sendRequest(request);
	}

	/**
	 * Register by phone number
	 * 
	 * @param phoneRegionCode
	 *            the phone number's region code
	 * @param phoneNumber
	 *            the phone number
	 * @param password
	 *            the new login password
	 * @param verifyCode
	 *            the SMS verification code received on phone
	 * @param listener
	 *            the result callback listener
	 * @return the request ID
	 */
	public static int registerByPhone(String phoneRegionCode,
			String phoneNumber, String password, String verifyCode,
			KTNetRequestListener listener) {
		KTNetRequest request = NetRequestFactory.createRequest(
				ServerConfig.buildUrl("user/account/register_by_phone"), false,
				listener);
		request.addParameter("phone_regioncode", phoneRegionCode);
		request.addParameter("phone_number", phoneNumber);
		request.addParameter("password", PasswordUtil.encode(password));
		request.addParameter("verifycode", verifyCode);
		request.setHttpMethod(1);
		request.setSuccessClass(User.class);
		return NetRequestFactory.sendRequest(request);
	}

	/**
	 * Login by phone number
	 * 
	 * @param phoneRegionCode
	 *            the phone number's region code
	 * @param phoneNumber
	 *            the phone number
	 * @param password
	 *            the login password
	 * @param listener
	 *            the result callback listener
	 * @return the request ID
	 */
	public static int loginByPhone(String phoneRegionCode, String phoneNumber,
			String password, KTNetRequestListener listener) {
		KTNetRequest request = NetRequestFactory.createRequest(
				ServerConfig.buildUrl("user/account/login_by_phone"), false,
				listener);
		request.addParameter("phone_regioncode", phoneRegionCode);
		request.addParameter("phone_number", phoneNumber);
		request.addParameter("password", PasswordUtil.encode(password));
		request.setHttpMethod(1);
		request.setSuccessClass(User.class);
		return NetRequestFactory.sendRequest(request);
	}

	/**
	 * Bind an account with phone number
	 * 
	 * @param phoneRegionCode
	 *            the phone number's region code
	 * @param phoneNumber
	 *            the phone number
	 * @param password
	 *            the login password
	 * @param verifyCode
	 *            the SMS verification code received on phone
	 * @param listener
	 *            the result callback listener
	 * @return the request ID
	 */
	public static int bindPhone(String phoneRegionCode, String phoneNumber,
			String password, String verifyCode, KTNetRequestListener listener) {
		KTNetRequest request = NetRequestFactory.createRequest(
				ServerConfig.buildUrl("user/account/bind_phone"), true,
				listener);
		request.addParameter("phone_regioncode", phoneRegionCode);
		request.addParameter("phone_number", phoneNumber);
		// Binding sends the password along with the verification code, encoded like the login
		// password. A user who already has a password sends none (null), and the key is left out.
		if (password != null)
			request.addParameter("password", PasswordUtil.encode(password));
		request.addParameter("verifycode", verifyCode);
		request.setHttpMethod(1);
		request.setSuccessClass(User.class);

		return NetRequestFactory.sendRequest(request);
	}

	/**
	 * Reset the password by SMS verification code
	 * 
	 * @param phoneRegionCode
	 *            the phone number's region code
	 * @param phoneNumber
	 *            the phone number
	 * @param newPassword
	 *            the new login password
	 * @param verifyCode
	 *            the SMS verification code received on phone
	 * @param listener
	 *            the result callback listener
	 * @return the request ID
	 */
	public static int resetPasswordBySms(String phoneRegionCode,
			String phoneNumber, String newPassword, String verifyCode,
			KTNetRequestListener listener) {
		KTNetRequest request = NetRequestFactory.createRequest(
				ServerConfig
						.buildUrl("user/account/resetpwd_by_sms_verifycode"),
				false, listener);
		request.addParameter("phone_regioncode", phoneRegionCode);
		request.addParameter("phone_number", phoneNumber);
		// The new password goes under newpassword, the same key resetPassword uses.
		request.addParameter("newpassword", PasswordUtil.encode(newPassword));
		request.addParameter("verifycode", verifyCode);
		request.setHttpMethod(1);
		request.setSuccessClass(EmptyModel.class);
		return NetRequestFactory.sendRequest(request);
	}

	/**
	 * Query the available games to access after successful platform login
	 * 
	 * @param loginCode
	 *            the platform login code
	 * @param listener
	 *            the result callback listener
	 * @return the request ID
	 */
	public static int queryPlatformGameLogin(String loginCode,
			KTNetRequestListener listener) {

		KTNetRequest request = NetRequestFactory.createRequest(
				ServerConfig
						.buildUrl("user/account/login_by_platform_game_query"),
				false, listener);
		// This is the first step of platform login. The GameSelection it returns lists the games
		// that loginByPlatformGameAccess chooses from.
		request.addParameter("platform_login_code", loginCode);
		request.setHttpMethod(1);
		request.setSuccessClass(GameSelection.class);
		return NetRequestFactory.sendRequest(request);
	}

	/**
	 * Login to a specific game after successful platform login
	 * 
	 * @param loginCode
	 *            the platform login code
	 * @param verifyToken
	 *            the selection token
	 * @param gameIndex
	 *            index of the specific game to log in
	 * @param listener
	 *            the result callback listener
	 * @return the request ID
	 */
	public static int loginByPlatformGameAccess(String loginCode,
			String verifyToken, int gameIndex, KTNetRequestListener listener) {

		KTNetRequest request = NetRequestFactory.createRequest(
				ServerConfig
						.buildUrl("user/account/login_by_platform_game_access"),
				false, listener);
		// The same login code is sent again together with the selection token and the chosen game
		// index.
		request.addParameter("platform_login_code", loginCode);
		request.addParameter("select_token", verifyToken);
		request.addParameter("select_index", gameIndex);
		request.setHttpMethod(1);
		request.setSuccessClass(User.class);
		return NetRequestFactory.sendRequest(request);
	}

	/**
	 * Get the user profiles by a list of user IDs
	 * 
	 * @param userIds
	 *            the user IDs
	 * @param listener
	 *            the result callback listener
	 * @return the request ID
	 */
	public static int getProfilesByIds(ArrayList<String> userIds,
			KTNetRequestListener listener) {
		KTNetRequest request = NetRequestFactory.createRequest(
				ServerConfig.buildUrl("user/profile/by_ids"), false, listener);
		// Joins the IDs with commas and no trailing separator. Example: ["7", "12", "30"] becomes
		// "7,12,30". A null or empty list sends an empty ids value, and a null element is appended
		// as the text "null".
		StringBuffer buffer = new StringBuffer();

		if (userIds != null) {
			int i = 0;
			int len = userIds.size();
			for (String id : userIds) {
				buffer.append(id);
				if (i < len - 1) {
					buffer.append(',');
				}
				i++;
			}
		}

		request.addParameter("ids", buffer.toString());
		request.setHttpMethod(1);
		// The response is read as a paged list of User objects under the users key.
		request.setSuccessObject(new Paginator("users", User.class));
		return NetRequestFactory.sendRequest(request);
	}

	/**
	 * Get the user profile by a user ID
	 * 
	 * @param userId
	 *            the user ID
	 * @param listener
	 *            the result callback listener
	 * @return the request ID
	 */
	public static int getUserProfile(String userId,
			KTNetRequestListener listener) {
		KTNetRequest request = NetRequestFactory.createRequest(
				ServerConfig.buildUrl("user/account/profile"), false,
				listener);
		request.addParameter("user_id", userId);
		// There is no setHttpMethod call here, so the factory default applies, as in getLikerList
		// and getPrivacyPolicy.
		request.setSuccessClass(User.class);
		return NetRequestFactory.sendRequest(request);
	}

	/**
	 * Reset the password of the current account
	 * 
	 * @param oldPassword
	 *            old password
	 * @param newPassword
	 *            new password
	 * @param listener
	 *            the result callback listener
	 * @return the request ID
	 */
	public static int resetPassword(String oldPassword, String newPassword,
			KTNetRequestListener listener) {
		KTNetRequest request = NetRequestFactory.createRequest(
				ServerConfig.buildUrl("user/account/resetpwd"), true, listener);

		// Both passwords are encoded. The old one goes under password and the new one under
		// newpassword.
		request.addParameter("password", PasswordUtil.encode(oldPassword));
		request.addParameter("newpassword", PasswordUtil.encode(newPassword));
		request.setHttpMethod(1);
		request.setSuccessClass(EmptyModel.class);
		return NetRequestFactory.sendRequest(request);
	}

	/**
	 * Get the liker list
	 */
	public static int getLikerList(String userId, String time, int pageIndex,
			int pageSize, KTNetRequestListener listener) {
		KTNetRequest request = NetRequestFactory.createRequest(
				ServerConfig.buildUrl("user/liker/list"), false, listener);
		request.addParameter("user_id", userId);
		request.addParameter("time", time);
		request.addParameter("pageindex", pageIndex);
		request.addParameter("pagesize", pageSize);
		request.setSuccessObject(new Paginator("users", User.class));
		return NetRequestFactory.sendRequest(request);
	}

	/**
	 * Gets the privacy policy
	 */
	public static int getPrivacyPolicy(KTNetRequestListener listener) {
		KTNetRequest request = NetRequestFactory.createRequest(
				ServerConfig.buildUrl("user/account/privacypolicy"), false,
				listener);
		request.setSuccessClass(TextContent.class);
		return NetRequestFactory.sendRequest(request);
	}

	/**
	 * Request a password reset for the given email
	 */
	public static int forgetPassword(String email,
			KTNetRequestListener listener) {
		KTNetRequest request = NetRequestFactory.createRequest(
				ServerConfig.buildUrl("user/account/forgetpwd"), false,
				listener);
		request.addParameter("email", email);
		request.setHttpMethod(1);
		// The success result is parsed as an EmailModel rather than an EmptyModel.
		request.setSuccessClass(EmailModel.class);
		return NetRequestFactory.sendRequest(request);
	}
}
