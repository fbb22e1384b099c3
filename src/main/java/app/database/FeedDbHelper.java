package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import data.local.db.AppDatabase;

/**
 * The local copy of the social feed (table feed of the app's database file, one row a post keyed by
 * its id), shown when the feed cannot be fetched. It opens the app's one database file itself,
 * because the feed screen closes the database it gets from it.
 */
public class FeedDbHelper extends SQLiteOpenHelper {

    public FeedDbHelper(Context context) {
        super(context, AppDatabase.DATABASE_NAME, null, AppDatabase.DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        AppDatabase.createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Stores a post, replacing the one stored under its id before. */
    public void insertPost(String postId, String names, String email, String text, String image,
                           String imageName, String time, String audience, String commentsNumber,
                           String likesNumber, String groupName, SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("post_id", postId);
        values.put("post_names", names);
        values.put("post_email", email);
        values.put("post_text", text);
        values.put("post_image", image);
        values.put("post_image_name", imageName);
        values.put("post_time", time);
        values.put("post_audience", audience);
        values.put("post_comments_number", commentsNumber);
        values.put("post_likes_number", likesNumber);
        values.put("groupname", groupName);
        db.insertWithOnConflict("feed", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Every stored post, in the order stored. */
    public Cursor getAllPosts(SQLiteDatabase db) {
        return db.rawQuery("SELECT * FROM feed", null);
    }
}
