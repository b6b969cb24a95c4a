/*
 * Persists KTSNSAccount credentials in a SQLite table named tokens, reached through DBHelper at
 * schema version 1. saveAccount inserts or updates the row for a user id and sns id, or deletes
 * every row of that sns when given no account. loadAccount reads one account back, and
 * clearAuthorization deletes an sns's rows on the StorageExecutor thread. Each operation opens its
 * own helper and closes the database when done.
 */
package com.lanvotec.plugin.sns;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lanvotec.util.KTLog;
import com.lanvotec.util.StorageExecutor;

public class KTSNSUtils {
	public static final String KEY_SNSID = "sns_id";
	public static final String KEY_ACCESSTOKEN = "access_token";
	public static final String KEY_ACCESSTOKEN_SECRET = "access_token_secret";
	public static final String KEY_USERID = "user_id";
	public static final String KEY_REFRESHTOKEN = "refresh_token";
	public static final String KEY_EXPIRETIME = "token_exittime";

	/**
	 * Passed to DBHelper as the database file name; the queries name the table with the literal
	 * "tokens" instead.
	 */
	protected static String tableName = "tokens";

	public static class DBHelper extends SQLiteOpenHelper {
		public static final int VERSION = 1;
		public static final String TABLE_TOKENS = "tokens";

		public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory cursorFactory, int version) {
			super(context, name, cursorFactory, version);
		}

		private void createTable(SQLiteDatabase db) {
			String sqlString = "CREATE TABLE IF NOT EXISTS " + TABLE_TOKENS
					+ " (sns_id TEXT, access_token TEXT, access_token_secret TEXT, user_id TEXT, token_exittime TEXT, refresh_token TEXT);";

			db.execSQL(sqlString);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			createTable(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Only newVersion 1 runs createTable, and IF NOT EXISTS leaves an existing table and
			// its rows intact.
			switch (newVersion) {
			case 1:
				createTable(db);
				break;
			}
		}
	}

	public final static void saveAccount(Context context, KTSNSAccount account, String snsId) {
		DBHelper helper = new DBHelper(context, tableName, null, 1);
		SQLiteDatabase db = helper.getWritableDatabase();

		if (account != null) {
			ContentValues valueToSave = account.toContentValues();
			// The row is matched on the account's user id and the snsId argument, while the values
			// written carry the account's own snsId field.
			Cursor cursor = db.query("tokens", null, "user_id=? AND sns_id=? ", new String[] { account.getUserId(), snsId }, null, null, null);
			boolean isNew = (cursor == null) || (!(cursor.moveToFirst()));
			if (isNew)
				db.insert("tokens", null, valueToSave);
			else {
				db.update("tokens", valueToSave, "user_id=? AND sns_id=? ", new String[] { account.getUserId(), snsId });
			}

			cursor.close();

		} else {
			// no account to match a user id against, so drop every token of this sns
			db.delete("tokens", "sns_id=? ", new String[] { snsId });
		}

		db.close();
	}

	public final static KTSNSAccount loadAccount(Context context, String snsId) {
		KTSNSAccount account = null;

		DBHelper helper = new DBHelper(context, tableName, null, 1);
		SQLiteDatabase db = helper.getReadableDatabase();
		// Walks every row for this sns and keeps the last one, so with several users stored only
		// one account comes back; with no rows the result is null. Without ORDER BY, SQLite
		// decides which row comes last.
		Cursor cursor = db.query("tokens", null, "sns_id=? ", new String[] { snsId }, null, null, null);

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				while (!(cursor.isAfterLast())) {
					account = KTSNSAccount.createFromCursor(cursor);
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
		db.close();

		return account;
	}

	public final static void clearAuthorization(final Context context, final String snsId) {
		try {
			// The delete runs later on the storage executor, so this method returns before the
			// rows are gone. The catch covers only failures to submit the task, not errors raised
			// inside run.
			StorageExecutor.getStorageExecutor().execute(new Runnable() {
				@Override
				public void run() {
					KTSNSUtils.DBHelper helper = new DBHelper(context, tableName, null, 1);
					SQLiteDatabase db = helper.getWritableDatabase();
					db.delete("tokens", "sns_id=? ", new String[] { snsId });
					db.close();
				}
			});
		} catch (Exception e) {
			KTLog.e("KTSNSUtils", "", e);
		}
	}
}
