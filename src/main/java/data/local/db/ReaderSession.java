package data.local.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * The local store of the days a book was read (table read_dates): opening a book records the day
 * (yyyy-MM-dd), once per day, and the study tracker lists them.
 */
public class ReaderSession {

    private final AppDatabase database;

    public ReaderSession(Context context) {
        database = AppDatabase.get(context);
    }

    /** Records the day as read; a day already recorded stays recorded once. */
    public void updateSession(String date) {
        ContentValues values = new ContentValues();
        values.put("read_date", date);
        database.getWritableDatabase().insertWithOnConflict("read_dates", null, values,
                SQLiteDatabase.CONFLICT_IGNORE);
    }

    /** Same as {@link #updateSession}, under the name the downloads list uses. */
    public void saveSessionDate(String date) {
        updateSession(date);
    }

    /** Same as {@link #updateSession}, under the name the home screen uses. */
    public void setLastReadDate(String date) {
        updateSession(date);
    }

    /** Every recorded day, oldest first. */
    public List<String> getReadDates() {
        List<String> dates = new ArrayList<>();
        Cursor cursor = database.getReadableDatabase().rawQuery(
                "SELECT read_date FROM read_dates ORDER BY read_date", null);
        while (cursor.moveToNext()) {
            dates.add(cursor.getString(0));
        }
        cursor.close();
        return dates;
    }
}
