/*
 * Stores saved accounts in the app's SQLite file calrevia_account.db, one row per uid; the table
 * is created on the first open. Every method reaches the database through one SQLiteOpenHelper,
 * and building the service needs CalreviaConf to hold an Activity at that time.
 */
package com.calrevia.sdk.common.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.calrevia.sdkbase.CalreviaConf;

import java.util.HashMap;
import java.util.Map;

/**
 * The saved accounts, in an SQLite database of the app.
 */
public class AccountService {
    private static final String TABLE = "account";
    private static final String WHERE_UID = "uid = ?";

    private final SQLiteOpenHelper helper;

    public AccountService() {
        // Uses the application context, so the helper does not keep the Activity. The schema is
        // version 1; raising the version calls onUpgrade, which is empty.
        helper = new SQLiteOpenHelper(CalreviaConf.getInstance().getActivity().getApplicationContext(), "calrevia_account.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // uid is the primary key, which is what lets addAccount's replace keep one row per
                // uid.
                db.execSQL("CREATE TABLE " + TABLE + " (uid TEXT PRIMARY KEY, channel INTEGER, last_login_time INTEGER, name TEXT, token TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public void addAccount(Account account) {
        // Insert or replace: a row with an existing uid is overwritten in full.
        helper.getWritableDatabase().insertWithOnConflict(TABLE, null, toValues(account), SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void updateAccount(Account account) {
        // Only the row with a matching uid changes; an unknown uid changes nothing and adds no
        // row.
        helper.getWritableDatabase().update(TABLE, toValues(account), WHERE_UID, new String[]{account.getUid()});
    }

    public void removeAccount(Account account) {
        // Deletes by uid only; the other fields of the record are not compared.
        helper.getWritableDatabase().delete(TABLE, WHERE_UID, new String[]{account.getUid()});
    }

    /**
     * The saved accounts keyed by uid.
     */
    public Map<String, Account> getAccountMap() {
        Map<String, Account> accounts = new HashMap<>();
        // Reads all rows with no ordering; since uid is the primary key, no row is lost to a
        // duplicate map key.
        Cursor cursor = helper.getReadableDatabase().query(TABLE, new String[]{"uid", "channel", "last_login_time", "name", "token"},
                null, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                // The column indexes follow the order of the projection above.
                Account account = new Account(cursor.getString(0), cursor.getInt(1), cursor.getLong(2), cursor.getString(3), cursor.getString(4));
                accounts.put(account.getUid(), account);
            }
        } finally {
            // Closed in finally, so the cursor is released even if reading a row throws.
            cursor.close();
        }
        return accounts;
    }

    private static ContentValues toValues(Account account) {
        ContentValues values = new ContentValues();
        values.put("uid", account.getUid());
        values.put("channel", account.getChannel());
        values.put("last_login_time", account.getLastLoginTime());
        values.put("name", account.getName());
        values.put("token", account.getToken());
        return values;
    }
}
