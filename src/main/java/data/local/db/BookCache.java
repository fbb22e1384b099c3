package data.local.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * The local store of saved JSON replies (table json_cache): the raw body of a reply under its name
 * ("home", "latest", "cat_list", "scd") and the yyyy-MM-dd day it is meant for.
 */
public class BookCache {

    private final AppDatabase database;

    public BookCache(Context context) {
        database = AppDatabase.get(context);
    }

    /** Saves a reply body under its name and day, replacing one saved for that name and day. */
    public boolean insertJson(String name, String json, String date) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("jsoncontent", json);
        values.put("jsondate", date);
        SQLiteDatabase db = database.getWritableDatabase();
        return db.insertWithOnConflict("json_cache", null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1;
    }

    /** Same as {@link #insertJson}, under the name the onboarding uses. */
    public boolean saveJson(String name, String json, String date) {
        return insertJson(name, json, date);
    }

    /** Same as {@link #insertJson}, under the name the category screen uses. */
    public boolean saveCache(String name, String json, String date) {
        return insertJson(name, json, date);
    }

    /**
     * The reply saved under the name for the day (column jsoncontent; no row if none). The caller
     * closes the cursor.
     */
    public Cursor readCache(String name, String date) {
        return database.getReadableDatabase().rawQuery(
                "SELECT * FROM json_cache WHERE name = ? AND jsondate = ?",
                new String[]{String.valueOf(name), String.valueOf(date)});
    }
}
