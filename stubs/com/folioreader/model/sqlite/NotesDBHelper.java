// A stand-in for com.folioreader.model.sqlite.NotesDBHelper, the app's own notes store that came with
// its copy of FolioReader (which no registry serves), for this app's code to run here. Notes live in a
// SQLite table: title, unique id, body, status (the last action: insert, update or delete), type, time
// and one more text the callers leave empty.
package com.folioreader.model.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class NotesDBHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "notes.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_NOTES = "notes";

    public NotesDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_NOTES + " (id INTEGER PRIMARY KEY AUTOINCREMENT, notetitle TEXT, "
                + "uniqueid TEXT, notebody TEXT, notestatus TEXT, notetype TEXT, notestime TEXT, noteextra TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public boolean insertnote(String title, String uniqueId, String body, String status, String type,
                              String time, String extra) {
        ContentValues values = new ContentValues();
        values.put("notetitle", title);
        values.put("uniqueid", uniqueId);
        values.put("notebody", body);
        values.put("notestatus", status);
        values.put("notetype", type);
        values.put("notestime", time);
        values.put("noteextra", extra);
        return getWritableDatabase().insert(TABLE_NOTES, null, values) != -1;
    }

    public Cursor get_bk_based_on_title(String title) {
        return getReadableDatabase().rawQuery("SELECT * FROM " + TABLE_NOTES + " WHERE notetitle = ?",
                new String[]{title});
    }

    public Cursor get_bk_based_on_uniqid(String uniqueId) {
        return getReadableDatabase().rawQuery("SELECT * FROM " + TABLE_NOTES + " WHERE uniqueid = ?",
                new String[]{uniqueId});
    }

    // Every note, oldest first.
    public Cursor get_bk_based_on_id() {
        return getReadableDatabase().rawQuery("SELECT * FROM " + TABLE_NOTES + " ORDER BY id", null);
    }

    public void update_note(String title, String body, String status, String time) {
        ContentValues values = new ContentValues();
        values.put("notebody", body);
        values.put("notestatus", status);
        values.put("notestime", time);
        getWritableDatabase().update(TABLE_NOTES, values, "notetitle = ?", new String[]{title});
    }

    // Records the delete on the note, so an upload of the row carries it before the row goes.
    public void update_delete(String title) {
        ContentValues values = new ContentValues();
        values.put("notestatus", "delete");
        getWritableDatabase().update(TABLE_NOTES, values, "notetitle = ?", new String[]{title});
    }

    public void deletenote(String title) {
        getWritableDatabase().delete(TABLE_NOTES, "notetitle = ?", new String[]{title});
    }

    // One map per note for the notes list: name (title), body, time and type.
    public ArrayList<HashMap<String, String>> GetData() {
        ArrayList<HashMap<String, String>> notes = new ArrayList<>();
        Cursor cursor = get_bk_based_on_id();
        while (cursor.moveToNext()) {
            HashMap<String, String> note = new HashMap<>();
            note.put("name", cursor.getString(cursor.getColumnIndex("notetitle")));
            note.put("body", cursor.getString(cursor.getColumnIndex("notebody")));
            note.put("time", cursor.getString(cursor.getColumnIndex("notestime")));
            note.put("type", cursor.getString(cursor.getColumnIndex("notetype")));
            notes.add(note);
        }
        cursor.close();
        return notes;
    }
}
