/*
 * Stores string values under text keys in SQLite, along with when each was saved and how long it
 * should live. init must be called with a context before getInstance, which returns null until
 * then. addCash overwrites or creates a row, getCash reads a row into a CacheValue, and the
 * getValue overloads unwrap that value. Expiry is not checked here; callers decide with
 * CacheValue.isExpired.
 */
package com.lorritro.primetime.helper.cash;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lorritro.primetime.app.AppConstants;
import com.lorritro.primetime.app.AppLog;

public class CacheData extends SQLiteOpenHelper {
    public static CacheData instance;

    private static String TABLE_NAME = "API_DATA";

    private static String KEY = "_KEY";
    private static String VALUE = "_VALUE";
    private static String LATEST_UPDATE = "_LATEST_UPDATE";
    private static String MAX_TIME = "_MAX_TIME";

    private static String[] COLUMN = {KEY, VALUE, MAX_TIME, LATEST_UPDATE};

    private String TAG = CacheData.class.getSimpleName();

    /**
     * Only the first call creates the instance; later calls are ignored whatever context they
     * pass.
     */
    public static void init(Context context) {
        if (instance == null) {
            instance = new CacheData(context);
        }
    }

    public static CacheData getInstance() {
        return instance;
    }

    private CacheData(Context context) {
        // Schema version 2; a higher version drops the table and loses every stored value.
        super(context, TABLE_NAME + ".db", null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // KEY is the primary key, so each key has at most one row.
        String sql = "CREATE TABLE " + TABLE_NAME +
                " ( " + KEY + " TEXT PRIMARY KEY, "
                + VALUE + " TEXT , "
                + MAX_TIME + " NUMBER , "
                + LATEST_UPDATE + " NUMBER )";
        ;
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        String sql = "DROP TABLE IF EXISTS " + TABLE_NAME;
        db.execSQL(sql);
        onCreate(db);
    }

    public void addCash(final String key, final String json) {
        // Default lifetime: one hour
        addCash(key, json, AppConstants.CASH_TIME);
    }

    /**
     * maxTime is a lifetime in milliseconds that CacheValue.isExpired compares with the age since
     * LATEST_UPDATE; a value of 0 or less makes the entry count as expired at once.
     */
    public void addCash(final String key, final String json, final long maxTime) {
        SQLiteDatabase tb = getWritableDatabase();
        tb.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put(VALUE, json);
            values.put(MAX_TIME, maxTime);
            values.put(LATEST_UPDATE, System.currentTimeMillis());
            // Update first, then insert: the key goes into values only for the insert, because the
            // update finds its row through the where clause.
            int updateCount = tb.update(TABLE_NAME, values, KEY + "= ? ", new String[]{key});
            AppLog.d(TAG, "addCash = updated : " + updateCount);
            if (updateCount < 1) {
                values.put(KEY, key);
                tb.insert(TABLE_NAME, null, values);
            }
            tb.setTransactionSuccessful();
        } catch (Exception ex) {
            AppLog.e(TAG, TAG, ex);
        } finally {
            tb.endTransaction();
        }
    }

    /**
     * Returns null when the key has no row. Unlike the writers it catches nothing, so a query
     * failure reaches the caller once the cursor is closed.
     */
    public CacheValue getCash(final String key) {
        CacheValue model = null;
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query(TABLE_NAME, COLUMN, KEY + "=?", new String[]{key}, null, null, null);
            AppLog.d(TAG, "getContent::count=" + cursor.getCount());

            // The early return still runs the finally block, so the cursor is closed.
            if (cursor.getCount() < 1) {
                return model;
            }

            cursor.moveToFirst();

            String value = cursor.getString(cursor.getColumnIndex(VALUE));
            long latestUpdate = cursor.getLong(cursor.getColumnIndex(LATEST_UPDATE));
            long maxTime = cursor.getLong(cursor.getColumnIndex(MAX_TIME));

            model = new CacheValue();
            model.setKey(key);
            model.setValue(value);
            model.setLatestUpdate(latestUpdate);
            model.setMaxTime(maxTime);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return model;
    }

    /**
     * Gives "" for a missing key, and null if the stored value itself was null.
     */
    public String getValue(final String key) {
        CacheValue model = getCash(key);
        return  model == null ? "" : model.getValue();
    }

    public int getValue(final String key, final int def) {
        CacheValue model = getCash(key);
        // Only a missing key falls back to def; a stored "12" gives 12, while a stored value that
        // is not an integer makes parseInt throw NumberFormatException.
        return  model != null ? Integer.parseInt(model.getValue()) : def;
    }
}
