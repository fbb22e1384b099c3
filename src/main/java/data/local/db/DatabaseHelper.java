package data.local.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * The local store of the signed-in user (table users, keyed by email): the login or registration
 * details, the subscription status, plan and expiry date, and the path of the profile photo on the
 * device (local_img_url).
 */
public class DatabaseHelper {

    private final AppDatabase database;

    public DatabaseHelper(Context context) {
        database = AppDatabase.get(context);
    }

    /**
     * Stores a user. A user already stored under the email is kept as it is, and false is returned.
     */
    public boolean insertUser(String name, String email, String phone, String password,
                              String subscription, String plan, String expiryDate, String imgUrl,
                              String localImgUrl, String date) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("email", email);
        values.put("phone", phone);
        values.put("password", password);
        values.put("subscription", subscription);
        values.put("plan", plan);
        values.put("expiry_date", expiryDate);
        values.put("img_url", imgUrl);
        values.put("local_img_url", localImgUrl);
        values.put("date", date);
        SQLiteDatabase db = database.getWritableDatabase();
        return db.insertWithOnConflict("users", null, values, SQLiteDatabase.CONFLICT_IGNORE) != -1;
    }

    /** Same as {@link #insertUser}, under the name the registration screen uses. */
    public boolean addUser(String name, String email, String phone, String password,
                           String subscription, String plan, String expiryDate, String imgUrl,
                           String localImgUrl, String date) {
        return insertUser(name, email, phone, password, subscription, plan, expiryDate, imgUrl,
                localImgUrl, date);
    }

    /** The user stored under the email (no row if none); the caller closes the cursor. */
    public Cursor getUserByEmail(String email) {
        SQLiteDatabase db = database.getReadableDatabase();
        return db.rawQuery("SELECT * FROM users WHERE email = ?", new String[]{String.valueOf(email)});
    }

    /** Same as {@link #getUserByEmail}. */
    public Cursor getProfileByEmail(String email) {
        return getUserByEmail(email);
    }

    /** Same as {@link #getUserByEmail}. */
    public Cursor getUserCursorByEmail(String email) {
        return getUserByEmail(email);
    }

    /** Same as {@link #getUserByEmail}. */
    public Cursor getUser(String email) {
        return getUserByEmail(email);
    }

    /** Removes every stored user (log out). */
    public void clearUsers() {
        database.getWritableDatabase().delete("users", null, null);
    }

    /**
     * Records a subscription (status and plan) on the stored user of the email, or on a new row for
     * the email when none is stored.
     */
    public boolean insertSubscription(String status, String email, String plan) {
        if (updateSubscription(status, email, plan)) {
            return true;
        }
        ContentValues values = new ContentValues();
        values.put("email", email);
        values.put("subscription", status);
        values.put("plan", plan);
        return database.getWritableDatabase().insert("users", null, values) != -1;
    }

    /**
     * Sets the status and plan of the stored user's subscription, as the server reports them. False
     * when no user is stored under the email.
     */
    public boolean updateSubscription(String status, String email, String plan) {
        ContentValues values = new ContentValues();
        values.put("subscription", status);
        values.put("plan", plan);
        return database.getWritableDatabase()
                .update("users", values, "email = ?", new String[]{String.valueOf(email)}) > 0;
    }

    /** Sets the expiry date of the stored user's subscription. False when no user is stored. */
    public boolean updateExpiryDate(String expiryDate, String email) {
        ContentValues values = new ContentValues();
        values.put("expiry_date", expiryDate);
        return database.getWritableDatabase()
                .update("users", values, "email = ?", new String[]{String.valueOf(email)}) > 0;
    }
}
