/*
 * Stores and reads values in one app-private SharedPreferences file. Each write builds an editor
 * and hands it to commitAsync, which runs the commit on the single storage thread from
 * StorageExecutor. Save, remove and clear calls therefore return before the change is committed,
 * and a load straight after may still see the old value. Calls are logged at debug level, which
 * shows only while KTLog logging is on.
 */
package com.lanvotec.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * All values live in the private "elmetia" preferences file.
 */
public class Persistence {
    public final static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("elmetia", Context.MODE_PRIVATE);
    }

    public final static SharedPreferences.Editor getEditor(Context context) {
        return getPreferences(context).edit();
    }

    public static void saveBoolean(Context context, String key, boolean value) {
        SharedPreferences shared = getPreferences(context);
        SharedPreferences.Editor edit = shared.edit();
        edit.putBoolean(key, value);
        commitAsync(edit);
        KTLog.d("LanvotecPersistence", "Persistence.save:" + key + "=" + value);
    }

    public static void saveString(Context context, String key, String value) {
        SharedPreferences shared = getPreferences(context);
        SharedPreferences.Editor edit = shared.edit();
        edit.putString(key, value);
        commitAsync(edit);
        KTLog.d("LanvotecPersistence", "Persistence.save:" + key + "=" + value);
    }

    @Deprecated
    public static String loadString(Context context, String type, String key) {
        String string = loadStringWithDefault(context, type, key, null);
        KTLog.d("LanvotecPersistence", "Persistence.load:" + key + "=" + string);
        return string;
    }

    @Deprecated
    public static String loadStringWithDefault(Context context, String type, String key,
            String defaultValue) {
        // A null context returns null, not defaultValue.
        if (context == null) {
            return null;
        }
        SharedPreferences shared = getPreferences(context);
        String string = shared.getString(key, defaultValue);
        KTLog.d("LanvotecPersistence", "Persistence.load:" + key + "=" + string);
        return string;
    }

    @Deprecated
    public static void saveStringLegacy(Context context, String type, String key, String value) {
        // A null context makes this a silent no-op; the other writers here do not check for it.
        if (context == null) {
            return;
        }
        SharedPreferences.Editor edit = getEditor(context);
        edit.putString(key, value);
        commitAsync(edit);
        KTLog.d("LanvotecPersistence", "Persistence.save:" + key + "=" + value);
    }

    public static void removeKey(Context context, String key) {
        SharedPreferences.Editor edit = getEditor(context);
        edit.remove(key);
        commitAsync(edit);
        KTLog.d("LanvotecPersistence", "Persistence.clear:" + key);
    }

    public static void clearAll(Context context) {
        SharedPreferences.Editor edit = getEditor(context);
        edit.clear();
        commitAsync(edit);
        KTLog.d("LanvotecPersistence", "Persistence.clearAll");
    }

    // Commits the editor on the storage thread
    public final static void commitAsync(final SharedPreferences.Editor edit) {
        try {
            if (edit == null) {
                return;
            }
            ThreadPoolExecutor threadPool = StorageExecutor.getStorageExecutor();
            threadPool.execute(new Runnable() {
                @Override
                public void run() {
                    edit.commit();
                }
            });
        } catch (RejectedExecutionException e) {
            edit.apply();
        } catch (Exception e) {
            KTLog.e("LanvotecPersistence", "", e);
        }
    }
}
