package data.local.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's one SQLite database file. Every local store (DatabaseHelper, DbHelper, BookCache,
 * BookStore, ReaderSession, and app.database.FeedDbHelper) keeps its table here, so what one screen
 * or DevotionalService stores, the others read.
 */
public class AppDatabase extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "melrevel.db";
    public static final int DATABASE_VERSION = 1;

    private static AppDatabase instance;

    private final Context appContext;

    /** The one helper of the application; every store asks it for the database. */
    public static synchronized AppDatabase get(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.appContext != appContext) {
            instance = new AppDatabase(appContext);
        }
        return instance;
    }

    private AppDatabase(Context appContext) {
        super(appContext, DATABASE_NAME, null, DATABASE_VERSION);
        this.appContext = appContext;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Creates every table of the file. FeedDbHelper opens the same file and calls this too, so the
     * tables exist whichever helper opens the file first.
     */
    public static void createTables(SQLiteDatabase db) {
        // DatabaseHelper: the signed-in user and the subscription
        db.execSQL("CREATE TABLE IF NOT EXISTS users (email TEXT PRIMARY KEY, name TEXT, phone TEXT,"
                + " password TEXT, subscription TEXT, plan TEXT, expiry_date TEXT, img_url TEXT,"
                + " local_img_url TEXT, date TEXT)");
        // DbHelper: one devotional a day
        db.execSQL("CREATE TABLE IF NOT EXISTS devotionals (devodate TEXT PRIMARY KEY, title TEXT,"
                + " excerpt TEXT, img TEXT, full_devo TEXT, further TEXT, confession TEXT, r1 TEXT,"
                + " r2 TEXT)");
        // BookCache: saved JSON replies, by name and day
        db.execSQL("CREATE TABLE IF NOT EXISTS json_cache (name TEXT, jsondate TEXT, jsoncontent TEXT,"
                + " PRIMARY KEY (name, jsondate))");
        // BookStore: favourite books and downloaded books
        db.execSQL("CREATE TABLE IF NOT EXISTS favourites (book_id TEXT PRIMARY KEY, book_title TEXT,"
                + " book_description TEXT, book_cover_img TEXT, author_name TEXT, total_rate TEXT,"
                + " rate_avg TEXT, book_views TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS books (book_id TEXT PRIMARY KEY, book_title TEXT,"
                + " author_name TEXT, book_cover_path TEXT, book_download_url TEXT)");
        // ReaderSession: the days a book was read
        db.execSQL("CREATE TABLE IF NOT EXISTS read_dates (read_date TEXT PRIMARY KEY)");
        // FeedDbHelper: the social feed
        db.execSQL("CREATE TABLE IF NOT EXISTS feed (post_id TEXT PRIMARY KEY, post_names TEXT,"
                + " post_email TEXT, post_text TEXT, post_image TEXT, post_image_name TEXT,"
                + " post_time TEXT, post_audience TEXT, post_comments_number TEXT,"
                + " post_likes_number TEXT, groupname TEXT)");
    }
}
