/*
 * Keeps one SQLite row per content item, keyed by the item's id, with the title and description
 * stored lower-cased for searching and the whole item stored as JSON. addContent upserts a list
 * under a catalog id, search does a case-insensitive substring match on titles and returns at most
 * 20 parsed items, and the clear methods delete by catalog or delete everything. Errors are
 * logged, never thrown.
 */
package com.lorritro.primetime.helper.cash;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.lorritro.primetime.api.model.ContentModel;
import com.lorritro.primetime.app.AppDB;
import com.lorritro.primetime.app.AppLog;
import com.lorritro.primetime.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class CacheContent extends SQLiteOpenHelper {
    /**
     * Created when the class loads, which needs AppDB to already hold the app context.
     */
    public static CacheContent instance = new CacheContent();

    private static String TABLE_NAME = "CONTENT";

    private static String CONTENT_ID = "CONTENT_ID";
    private static String CATALOG_ID = "CATALOG_ID";
    private static String CONTENT_NAME = "CONTENT_NAME";
    private static String CONTENT_DESC = "CONTENT_DESC";
    private static String CONTENT_LATEST = "CONTENT_LATEST";
    private static String CONTENT_JSON = "CONTENT_JSON";

    public static CacheContent getInstance() {
        return instance;
    }

    private String TAG = CacheContent.class.getSimpleName();

    private CacheContent() {
        // The schema version is fixed at 3; raising it runs onUpgrade and drops all cached items.
        super(AppDB.getInstance().getAppContext(), TABLE_NAME + ".db", null, 3);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // CONTENT_ID is the primary key, so each item is stored once however many catalogs list
        // it, and CATALOG_ID keeps only the catalog of its latest save.
        String sql = "CREATE TABLE " + TABLE_NAME +
                " ( " + CONTENT_ID + " INTEGER PRIMARY KEY, "
                + CATALOG_ID + " INTEGER , "
                + CONTENT_NAME + " TEXT , "
                + CONTENT_DESC + " TEXT , "
                + CONTENT_LATEST + " NUMBER , "
                + CONTENT_JSON + " TEXT NOT NULL )";
        ;
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        String sql = "DROP TABLE IF EXISTS " + TABLE_NAME;
        db.execSQL(sql);
        onCreate(db);
    }

    /**
     * The whole list is written in one transaction, so any exception, such as calling toLowerCase
     * on a null title, rolls back every item in the call.
     */
    public void addContent(final int catalogId, final List<ContentModel> playlist) {
        SQLiteDatabase tb = getWritableDatabase();
        tb.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            for (ContentModel model : playlist) {
                // One ContentValues is reused across items, so clearing it drops the CONTENT_ID
                // and description left over from the previous item.
                values.clear();
                values.put(CATALOG_ID, catalogId);
                values.put(CONTENT_NAME, model.getTitle().toLowerCase());
                // With an empty description the column is left out, so an update keeps the old
                // description instead of erasing it.
                if (!TextUtils.isEmpty(model.getDescription())) {
                    values.put(CONTENT_DESC, model.getDescription().toLowerCase());
                }
                values.put(CONTENT_JSON, Utils.toJson(model));
                // Tries an update first and inserts only when no row has that id; an item cached
                // under catalog 5 and saved again under catalog 7 moves to 7 and gets its JSON
                // refreshed.
                int count = tb.update(TABLE_NAME, values, CONTENT_ID + "=" + model.getId(), null);
                if (count == 0) {
                    // The id is added only for the insert, since the update finds the row through
                    // its where clause.
                    values.put(CONTENT_ID, model.getId());
                    tb.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE);
                }
            }
            tb.setTransactionSuccessful();
        } catch (Exception ex) {
            AppLog.e(TAG, TAG, ex);
        } finally {
            tb.endTransaction();
        }
    }

    /**
     * A null query throws inside the try, so it is logged and an empty list comes back.
     */
    public List<ContentModel> search(String query) {
        List<ContentModel> list = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        try {
            String sql = CONTENT_NAME + " like ? ";
            // Both sides are lower case and the % on each end makes this a substring match, so
            // "Love" finds "true love story"; the last argument caps the result at 20 rows in no
            // set order.
            Cursor cursor = db.query(TABLE_NAME, null, sql, new String[]{"%" + query.toLowerCase() + "%"},
                    null, null, null, "20");
            int jsonIndex =-1;
            while (cursor.moveToNext()) {
                // The column index is looked up once, on the first row, and reused for the rest.
                if (jsonIndex == -1 ) {
                    jsonIndex = cursor.getColumnIndex(CONTENT_JSON);
                }
                String json = cursor.getString(jsonIndex);
                AppLog.e(TAG, "getContent :: " + json);
                // Rows whose JSON parses to null are skipped rather than added.
                ContentModel model = Utils.fromJson(json, ContentModel.class);
                if (model != null) {
                    list.add(model);
                }
            }
            cursor.close();
        } catch (Exception ex) {
            AppLog.e(TAG, TAG, ex);
        }
        return list;
    }

    /**
     * Removes items whose latest save was under this catalog; items saved again later under
     * another catalog stay.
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
