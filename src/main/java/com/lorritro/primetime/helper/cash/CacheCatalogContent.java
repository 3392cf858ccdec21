/*
 * Caches pages of catalog content in SQLite as JSON, one row per save, tagged with catalog id,
 * page number and save time. addCatalogContent appends a row, and getContent reads back the newest
 * row for a catalog and page, optionally refusing it once it is older than AppConstants.CASH_TIME.
 * Rows leave only through clearByCatalogId, clearAll or a schema version change, so repeated saves
 * of one page pile up. Write failures are logged and rolled back, never thrown.
 */
package com.lorritro.primetime.helper.cash;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.reflect.TypeToken;
import com.lorritro.primetime.api.model.ContentModel;
import com.lorritro.primetime.app.AppConstants;
import com.lorritro.primetime.app.AppDB;
import com.lorritro.primetime.app.AppLog;
import com.lorritro.primetime.utils.Utils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CacheCatalogContent extends SQLiteOpenHelper {
    /**
     * Built eagerly when the class loads, so AppDB must already hold its app context before
     * anything touches this class.
     */
    public static CacheCatalogContent instance = new CacheCatalogContent();

    private static String TABLE_NAME = "CATALOG_CONTENT";

    private static String _id = "_id";
    private static String CATALOG_ID = "CATALOG_ID";
    private static String CATALOG_PAGE = "CATALOG_PAGE";
    private static String CATALOG_LATEST = "CATALOG_LATEST";
    private static String CONTENT_JSON = "CONTENT_JSON";

    public static CacheCatalogContent getInstance() {
        return instance;
    }

    private String TAG = CacheCatalogContent.class.getSimpleName();

    private CacheCatalogContent() {
        // The schema version follows the app version, so each newer app version runs onUpgrade and
        // throws away every cached page.
        super(AppDB.getInstance().getAppContext(), TABLE_NAME + ".db", null, AppDB.getInstance().getAppVersion());
    }

    @Override
    public void onCreate(SQLiteDatabase db){
        // _id autoincrements and is the only unique column, so the same catalog and page can be
        // stored any number of times.
        String sql = "CREATE TABLE " + TABLE_NAME +
                " ( " + _id + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + CATALOG_ID + " INTEGER , "
                + CATALOG_PAGE + " INTEGER , "
                + CATALOG_LATEST + " NUMBER , "
                + CONTENT_JSON + " TEXT NOT NULL )";
        ;
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrade keeps no data: the table is dropped and recreated empty.
        String sql = "DROP TABLE IF EXISTS " + TABLE_NAME;
        db.execSQL(sql);
        onCreate(db);
    }

    public void addCatalogContent(final int catalogId, final int pageNo, final List<ContentModel> playlist) {
        SQLiteDatabase tb = getWritableDatabase();
        tb.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put(CATALOG_ID, catalogId);
            values.put(CATALOG_PAGE, pageNo);
            // This save time in milliseconds is what getContent later compares against CASH_TIME.
            values.put(CATALOG_LATEST, System.currentTimeMillis());
            values.put(CONTENT_JSON, Utils.toJson(playlist));
            // Because _id is generated, no key conflict arises, so each successful call adds a new
            // row rather than replacing the older one.
            tb.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE);
            tb.setTransactionSuccessful();
        } catch (Exception ex) {
            AppLog.e(TAG, TAG, ex);
        } finally {
            tb.endTransaction();
        }
    }

    /**
     * Passes true, so this form returns the cached page however old it is.
     */
    public List<ContentModel> getContent(final int catalogId, final int pageNo) {
        return getContent(catalogId, pageNo, true);
    }

    /**
     * Returns an empty list, never null, when nothing is cached, the page is stale, or reading
     * fails. Only the latest saved row of the page is read.
     */
    public List<ContentModel> getContent(final int catalogId, final int pageNo, final boolean byPass1hr) {
        List<ContentModel> list = null;
        SQLiteDatabase db = getReadableDatabase();
        try {
            String sql = CATALOG_ID + "=" + catalogId + " and " + CATALOG_PAGE + "=" + pageNo;
            // Sorting by _id descending puts the most recent save first, and only that first row
            // is read.
            Cursor cursor = db.query(TABLE_NAME, null, sql, null, null, null, _id + " DESC");
            AppLog.d(TAG, "getContent::count=" + cursor.getCount());
            if (cursor.moveToNext()) {
                // When freshness is checked, age is now minus CATALOG_LATEST; a page saved 10
                // minutes ago has an age of 600,000 ms and is returned only if that does not
                // exceed CASH_TIME.
                if (!byPass1hr) {
                    long latestTime = cursor.getLong(cursor.getColumnIndex(CATALOG_LATEST));
                    AppLog.d(TAG, "getContent::latestTime1=" + latestTime);
                    AppLog.d(TAG, "getContent::latestTime2=" + (System.currentTimeMillis() - latestTime));
                    AppLog.d(TAG, "getContent::latestTime3=3600000");
                    // Cached page older than one hour counts as empty
                    if (System.currentTimeMillis() - latestTime > AppConstants.CASH_TIME) {
                        cursor.close();
                        // The cursor is closed here because this early return skips the close
                        // further down.
                        return new ArrayList<>();
                    }
                }

                String json = cursor.getString(cursor.getColumnIndex(CONTENT_JSON));
                AppLog.e(TAG, "getContent :: " + json);

                // The anonymous TypeToken subclass keeps the generic element type, so the parser
                // is told to build ContentModel elements.
                final Type type = new TypeToken<Collection<ContentModel>>() {
                }.getType();
                list = Utils.fromJson(json, type);
            }
            cursor.close();
        } catch (Exception ex) {
            AppLog.e(TAG, TAG, ex);
        } finally {
            // Runs after the catch as well, so a missing row, a failed query and a null parse all
            // end up as an empty list.
            if (list == null) {
                list = new ArrayList<>();
            }
        }
        return list;
    }

    /**
     * Deletes every cached page of one catalog in a single transaction; a failure is logged and
     * rolled back.
     */
    public void clearByCatalogId(final int catalogId) {
        SQLiteDatabase tb = getWritableDatabase();
        tb.beginTransaction();
        try {
            tb.delete(TABLE_NAME, CATALOG_ID + "=" + catalogId, null);
            tb.setTransactionSuccessful();
        } catch (Exception ex) {
            AppLog.e(TAG, TAG, ex);
        } finally {
            tb.endTransaction();
        }
    }

    /**
     * Empties the table but keeps its schema.
     */
    public void clearAll() {
        SQLiteDatabase tb = getWritableDatabase();
        tb.beginTransaction();
        try {
            tb.delete(TABLE_NAME, null, null);
            tb.setTransactionSuccessful();
        } catch (Exception ex) {
            AppLog.e(TAG, TAG, ex);
        } finally {
            tb.endTransaction();
        }
    }
}
