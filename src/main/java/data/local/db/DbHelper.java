package data.local.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * The local store of the daily devotionals (table devotionals, one row a day keyed by its
 * yyyy-MM-dd date), filled by DevotionalService, the onboarding and the home screen, and read by the
 * home screen when offline.
 */
public class DbHelper {

    private final AppDatabase database;

    public DbHelper(Context context) {
        database = AppDatabase.get(context);
    }

    /**
     * Stores the devotional of a day (title, excerpt, image URL, body, further study, confession,
     * the two Bible reading plans), replacing one stored for that day before.
     */
    public boolean insertDevotional(String title, String excerpt, String image, String body,
                                    String study, String confession, String readingA,
                                    String readingB, String date) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("excerpt", excerpt);
        values.put("img", image);
        values.put("full_devo", body);
        values.put("further", study);
        values.put("confession", confession);
        values.put("r1", readingA);
        values.put("r2", readingB);
        values.put("devodate", date);
        SQLiteDatabase db = database.getWritableDatabase();
        return db.insertWithOnConflict("devotionals", null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1;
    }

    /** Same as {@link #insertDevotional}, under the name the onboarding uses. */
    public boolean insertDaily(String title, String excerpt, String image, String body,
                               String study, String confession, String readingA, String readingB,
                               String date) {
        return insertDevotional(title, excerpt, image, body, study, confession, readingA, readingB,
                date);
    }

    /** The devotional stored for the date (no row if none); the caller closes the cursor. */
    public Cursor getDevotional(String date) {
        return database.getReadableDatabase().rawQuery(
                "SELECT * FROM devotionals WHERE devodate = ?", new String[]{String.valueOf(date)});
    }

    /** The dates of every stored devotional. */
    public ArrayList<String> getAllDates() {
        ArrayList<String> dates = new ArrayList<>();
        Cursor cursor = database.getReadableDatabase().rawQuery(
                "SELECT devodate FROM devotionals ORDER BY devodate", null);
        while (cursor.moveToNext()) {
            dates.add(cursor.getString(0));
        }
        cursor.close();
        return dates;
    }

    /** Removes every stored devotional. */
    public void clearDevotionals() {
        database.getWritableDatabase().delete("devotionals", null, null);
    }
}
