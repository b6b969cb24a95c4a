/*
 * Keeps one process-wide SQLite helper for a network cache database with a single table: a unique
 * URL, an expiry time and a binary payload. getInstance creates the helper on first use.
 * SQLiteOpenHelper calls onCreate when the database is first created, which sets the locale and
 * creates the table.
 */
package com.lanvotec.net;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.Locale;

public class CacheDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Created by the first getInstance call. Later calls return it and ignore their Context
     * argument.
     */
    private static CacheDatabaseHelper instance;

    public final synchronized static CacheDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new CacheDatabaseHelper(context, "elmetia_network_cache.db", null,
                    1
            );
        }
        return instance;
    }

    private CacheDatabaseHelper(Context context, String name,
            SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public synchronized void onCreate(SQLiteDatabase db) {
        if (db != null) {
            db.setLocale(Locale.getDefault());
            StringBuffer sql = new StringBuffer(50);
            // IF NOT EXISTS lets the statement run without error if the table is already there.
            sql.append("CREATE TABLE IF NOT EXISTS ");
            sql.append("cache");
            sql.append(" (");

            sql.append("url");
            sql.append(" TEXT UNIQUE NOT NULL,");

            sql.append("expire_time");
            sql.append(" BIGINT NOT NULL,");

            sql.append("data");
            sql.append(" BLOB NOT NULL );");

            Log.v("KTNetDBHelper", "SQL=" + sql.toString());

            db.execSQL(sql.toString());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
