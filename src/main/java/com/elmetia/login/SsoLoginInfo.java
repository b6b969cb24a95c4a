/*
 * Keeps one single-sign-on login record in app preferences under the key "kt_sso_login_user".
 * saveToPrefs turns the fields into JSON, then UTF-8 bytes, then Base64 text, and loadFromPrefs
 * reverses those steps into a new instance. Both methods log and swallow any exception, so a
 * failed load returns null and a failed save leaves the store unchanged.
 */
package com.elmetia.login;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.lanvotec.util.KTLog;
import com.lanvotec.util.PasswordUtil;
import com.lanvotec.util.Persistence;

import org.json.JSONObject;

public class SsoLoginInfo {
    public int loginType;
    public String username;
    public String password;
    public String snsType;
    public String snsUserId;
    public String gameUserId;
    public String nickname;
    public String phone;
    public String countryCode;

    /**
     * Returns null when nothing is stored or when decoding or parsing fails. A field missing from
     * the JSON comes back as optInt's 0 or optString's empty string, not null.
     */
    public static final SsoLoginInfo loadFromPrefs(Context context) {
        try {
            String value = Persistence.getPreferences(context).getString("kt_sso_login_user", null);
            if (TextUtils.isEmpty(value)) {
                return null;
            }
            byte[] jsonBytes = Base64.decode(value, Base64.DEFAULT);
            value = new String(jsonBytes, "utf-8");
            JSONObject json = new JSONObject(value);
            SsoLoginInfo loginInfo = new SsoLoginInfo();
            loginInfo.loginType = json.optInt("loginType");
            loginInfo.username = json.optString("username");
            loginInfo.password = json.optString("password");
            loginInfo.snsType = json.optString("snsType");
            loginInfo.snsUserId = json.optString("snsUserId");
            loginInfo.gameUserId = json.optString("gameUserId");
            loginInfo.nickname = json.optString("nickname");
            loginInfo.phone = json.optString("phone");
            loginInfo.countryCode = json.optString("countryCode");
            return loginInfo;
        } catch (Exception e) {
            KTLog.e(SsoLoginInfo.class.getSimpleName(), "", e);
            return null;
        }
    }

    public final void saveToPrefs(Context context) {
        try {
            JSONObject json = new JSONObject();
            json.put("loginType", loginType);
            json.put("username", username);
            // Only the password goes through PasswordUtil.encode before storing. A null value
            // stays null, and JSONObject.put with null leaves that key out.
            json.put("password", password == null ? null : PasswordUtil.encode(password));
            json.put("snsType", snsType);
            json.put("snsUserId", snsUserId);
            json.put("gameUserId", gameUserId);
            json.put("nickname", nickname);
            json.put("phone", phone);
            json.put("countryCode", countryCode);
            String value = json.toString();
            byte[] jsonBytes = value.getBytes("utf-8");
            // Base64.DEFAULT output may contain line breaks, and loadFromPrefs decodes with the
            // same flag.
            value = Base64.encodeToString(jsonBytes, Base64.DEFAULT);
            Persistence.saveString(context, "kt_sso_login_user", value);
        } catch (Exception e) {
            KTLog.e(SsoLoginInfo.class.getSimpleName(), "", e);
        }
    }
}
