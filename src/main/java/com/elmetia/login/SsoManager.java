/*
 * Persists a list of platform-SSO accounts in a hidden ".ktsso" file inside a region-specific
 * directory. The directory is on external storage, or in the app's files directory when external
 * storage is not mounted. Each change loads the whole list, edits it in memory with the newest
 * account at index 0, and writes it back as version-tagged JSON encrypted with a key from
 * KeyUtils. Every public entry point is static synchronized on the class, so one load-edit-write
 * sequence cannot interleave with another call into it. deleteAccount also posts a notification
 * carrying the removed entry.
 */
package com.elmetia.login;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.notification.NotificationData;
import com.lanvotec.util.CryptoUtils;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.KeyUtils;
import com.elmetia.core.RegionHelper;
import com.elmetia.forum.SsoDisabledState;
import com.elmetia.forum.User;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SsoManager {
    private static final String KTLOG_TAG = "KTSSOManager";

    /**
     * Returns null, never an empty list, when the directory cannot be made, the file is missing,
     * no entries remain, or reading, decrypting or parsing throws. A null result from
     * deserializeAccounts also throws below and so also ends as null.
     */
    public static synchronized ArrayList<SsoDisabledState> loadAccounts(Context context, boolean excludeDisabledAccount) {
        //从Sdcard(如果有)或者内部存储读取记录
        String dir = getSsoDir(context);
        if (TextUtils.isEmpty(dir)) {
            return null;
        }
        long time = System.currentTimeMillis();
        String file = dir + ".ktsso";
        File f1 = new File(file);
        String content = null;
        if (f1.exists()) {
            try {
                FileInputStream fis = new FileInputStream(f1);
                DataInputStream dis = new DataInputStream(fis);
                try {
                    // The whole file is one modified-UTF-8 string written by writeUTF in
                    // writeAccounts, so a single readUTF reads everything.
                    content = dis.readUTF();
                } finally {
                    dis.close();
                    fis.close();
                }
                ArrayList<SsoDisabledState> items = deserializeAccounts(content);
                // With the flag set, entries whose isExpired() returns false are removed and only
                // those returning true are kept. The i-- keeps the index on the element that slid
                // into the removed slot: removing index 1 of three makes the old index 2 the new
                // index 1.
                if (excludeDisabledAccount) {
                    for (int i = 0; i < items.size(); i++) {
                        SsoDisabledState state = items.get(i);
                        if (!state.isExpired()) {
                            items.remove(i);
                            i--;
                        }
                    }
                }
                KTLog.d(KTLOG_TAG, "sso.load,time=" + (System.currentTimeMillis() - time));
                return items.isEmpty() ? null : items;
            } catch (Exception e) {
                KTLog.d(KTLOG_TAG, "", e);
            }
        }
        return null;
    }

    public static synchronized void saveAccount(Context context, SsoDisabledState ssoAccount) {
        if (ssoAccount == null || ssoAccount.user == null) {
            return;
        }
        // Only users that isSsoAccount accepts are recorded; any other user, like a null state or
        // user, is silently ignored.
        if (isSsoAccount(ssoAccount.user)) {
            ArrayList<SsoDisabledState> list = loadAccounts(context, false);
            if (list == null) {
                list = new ArrayList<SsoDisabledState>();
            }
            int index = -1;
            int count = 0;
            // Entries are matched by userId. A match is dropped and the passed state is reinserted
            // at index 0, so the list stays most-recent-first with no duplicate ids: saving B into
            // [A, B, C] gives [B, A, C].
            for (SsoDisabledState ssoAccount1 : list) {
                if (ssoAccount1.user.userId.equals(ssoAccount.user.userId)) {
                    index = count;
                    break;
                }
                count++;
            }
            if (index == -1) {
                //没有账号
                list.add(0, ssoAccount);
            } else {
                list.remove(index);
                list.add(0, ssoAccount);
            }
            writeAccounts(context, list);
        }
    }

    /**
     * Works like saveAccount but takes a bare User. A new entry wraps it, while an existing entry
     * with the same userId is kept, given the new user, cleared with clear() and moved to the
     * front.
     */
    public static synchronized void saveLoginAccount(Context context, User user) {
        if (isSsoAccount(user)) {
            ArrayList<SsoDisabledState> list = loadAccounts(context, false);
            if (list == null) {
                list = new ArrayList<SsoDisabledState>();
            }
            int index = -1;
            int count = 0;
            for (SsoDisabledState ssoAccount1 : list) {
                if (ssoAccount1.user.userId.equals(user.userId)) {
                    index = count;
                    break;
                }
                count++;
            }
            SsoDisabledState ssoAccount = null;
            if (index == -1) {
                //没有账号
                ssoAccount = new SsoDisabledState();
                ssoAccount.user = user;
                list.add(0, ssoAccount);
            } else {
                ssoAccount = list.remove(index);
                ssoAccount.user = user;
                ssoAccount.clear();
                list.add(0, ssoAccount);
            }
            writeAccounts(context, list);
        }
    }

    /**
     * An empty userId is a no-op. The file is rewritten and the notification posted, with the
     * removed state as payload, only when an entry with that userId exists; unknown ids change
     * nothing.
     */
    public static synchronized void deleteAccount(Context context, String userId) {
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        ArrayList<SsoDisabledState> list = loadAccounts(context, false);
        int index = -1;
        if (list != null && !list.isEmpty()) {
            int count = 0;
            for (SsoDisabledState ssoAccount1 : list) {
                if (userId.equals(ssoAccount1.user.userId)) {
                    index = count;
                    break;
                }
                count++;
            }
        }
        if (index != -1) {
            SsoDisabledState ssoAccount = list.remove(index);
            writeAccounts(context, list);
            NotificationData data = new NotificationData("com.elmetia.notification.sso.account.deleted");
            data.payload = ssoAccount;
            NotificationCenter.postNotification(data);
        }
    }

    private static synchronized void writeAccounts(Context context, ArrayList<SsoDisabledState> accounts) {
        String dir = getSsoDir(context);
        if (TextUtils.isEmpty(dir)) {
            return;
        }
        String file = dir + ".ktsso";
        KTLog.d(KTLOG_TAG, "saveAccounts:file=" + file);
        // A null or empty list deletes the file instead of writing an empty one, which is why
        // loadAccounts then finds no file and returns null.
        if (accounts == null || accounts.isEmpty()) {
            File f1 = new File(file);
            if (f1.exists()) {
                boolean deleteSuccess = f1.delete();
                if (!deleteSuccess) {
                    KTLog.d(KTLOG_TAG, "Delete SSO Account Failed!");
                }
            }
            return;
        }
        String content = serializeAccounts(accounts);
        try {
            FileOutputStream fos = new FileOutputStream(file);
            DataOutputStream dos = new DataOutputStream(fos);
            try {
                // writeUTF accepts at most 65535 encoded bytes and throws beyond that. That error,
                // like a null content from serializeAccounts, lands in the catch and is only
                // logged.
                dos.writeUTF(content);
                dos.flush();
            } finally {
                dos.close();
                fos.close();
            }
        } catch (Exception e) {
            KTLog.d(KTLOG_TAG, "", e);
        }
    }

    private static String getSsoDir(Context context) {
        // The storage root is external storage when mounted, otherwise the app-private files
        // directory, and the region picks one of two subdirectories so each environment keeps its
        // own list. Returns null when mkdirs fails, and every caller then does nothing.
        boolean sdStatus = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        // region type 0 is the China environment
        boolean isChina = RegionHelper.getRegionType() == 0;
        String basedir = isChina ? "/.elmetia/.sso/.china/" : "/.elmetia/.sso/.international/";

        File systemBaseDir = sdStatus ? Environment.getExternalStorageDirectory() : context.getFilesDir();
        String dirPath = systemBaseDir + basedir;
        File path = new File(dirPath);
        if (!path.exists()) {
            boolean mkDirSuccess = path.mkdirs();
            if (!mkDirSuccess) {
                return null;
            }
        }
        return dirPath;
    }

    private static boolean isSsoAccount(User user) {
        if (user != null) {
            // A user counts as an SSO account only when platformLoginCode is non-empty and
            // loginUserId is empty; a null user never qualifies.
            boolean ssoLogin = !TextUtils.isEmpty(user.loginUserId);
            boolean platformSso = !TextUtils.isEmpty(user.platformLoginCode);
            return platformSso && !ssoLogin;
        }
        return false;
    }

    private static String serializeAccounts(ArrayList<SsoDisabledState> list) {
        if (list == null || list.isEmpty()) {
            return null;
        }
        try {
            long time = System.currentTimeMillis();
            JSONObject json = new JSONObject();
            JSONArray array = new JSONArray();
            for (SsoDisabledState state : list) {
                JSONObject stateJson = state.toJSON();
                array.put(stateJson);
            }
            // The JSON shape is {"accounts":[...],"version":"1.0"}. The whole text is then
            // encrypted, and deserializeAccounts rejects any other version.
            json.put("accounts", array);
            json.put("version", "1.0");
            String content = json.toString();
            KTLog.d(KTLOG_TAG, "sso.serialize:time=" + (System.currentTimeMillis() - time));
            time = System.currentTimeMillis();
            content = CryptoUtils.encrypt(content, getEncryptKey());
            KTLog.d(KTLOG_TAG, "sso.encrypt: time =" + (System.currentTimeMillis() - time));
            return content;
        } catch (Exception e) {
            KTLog.d(KTLOG_TAG, "", e);
        }
        return null;
    }

    private static ArrayList<SsoDisabledState> deserializeAccounts(String content) {
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        try {
            long time = System.currentTimeMillis();
            // The file holds ciphertext, so decryption must come first. Failure here, or text that
            // will not parse, is caught and returned as null.
            content = CryptoUtils.decrypt(content, getEncryptKey());
            KTLog.d(KTLOG_TAG, "sso.decrypt: time =" + (System.currentTimeMillis() - time));
            time = System.currentTimeMillis();
            JSONObject json = new JSONObject(content);
            String version = json.optString("version");
            if (!"1.0".equals(version)) {
                return null;
            }
            JSONArray array = json.optJSONArray("accounts");
            ArrayList<SsoDisabledState> accounts = new ArrayList<SsoDisabledState>();
            // A missing or empty "accounts" array yields an empty list rather than null. Each
            // element is rebuilt through fromJSON with a null second argument.
            if (array != null && array.length() > 0) {
                int len = array.length();
                for (int i = 0; i < len; i++) {
                    SsoDisabledState state = new SsoDisabledState();
                    state.fromJSON(array.optJSONObject(i), null);
                    accounts.add(state);
                }
            }
            KTLog.d(KTLOG_TAG, "sso.deserialize: time =" + (System.currentTimeMillis() - time));
            return accounts;
        } catch (Exception e) {
            KTLog.d(KTLOG_TAG, "", e);
        }
        return null;
    }

    private static String getEncryptKey() {
        // serializeAccounts and deserializeAccounts both get their key from KeyUtils applied to
        // this fixed seed on each call.
        String source = "SSO_KEY_SEED_PLACEHOLDER";
        return KeyUtils.generateKey(source);
    }
}
