package com.melrevel.Util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melrevel.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.model.Book;
import data.local.db.BookStore;

/**
 * The signed-in session (prefs file "login"), the app-wide flags, dates, fonts and window set-up,
 * and the book downloads: a book file goes to filesDir/AndroidEBook/filename-&lt;id&gt;.&lt;type&gt;, its
 * progress goes out as the local broadcast "speedExceeded" (int extra "currentSpeed", percent;
 * 100 = done), and the download is recorded in BookStore.
 */
public class BookDownloadUtils {

    private static final String TAG = "BookDownloadUtils";
    public static final String BOOK_FOLDER = "AndroidEBook";

    /** Storage permission given (set by the screens that ask for it). */
    public static boolean storagePermissionGranted = false;
    /** No book download is running, so another may start. */
    public static boolean isReady = true;
    /** A second back press on the main screen closes the app. */
    public static boolean backToExitEnabled = false;
    public static boolean epubDownloadEnabled = true;
    /** The login screen was opened from a book and goes back to it after login. */
    public static boolean loginFromApp = false;
    public static boolean navigatedFromHome = false;
    /** A share of a book's cover is wanted when the cover arrives. */
    public static boolean shouldShareImage = false;

    public static Typeface bookTypeface;
    public static Typeface appTypeface;
    public static Typeface titleTypeface;

    // The session's keys in the prefs file "login"; other screens read the same keys by name.
    public final String loginPrefKey = "isLoggedIn";
    public final String userEmailKey = "userEmail";
    public final String userNameKey = "userName";
    public final String userPasswordKey = "userPassword";
    public final String profileIdKey = "profileId";
    public final String subscriptionStatusKey = "subscription_status";
    public final String keyLoggedIn = loginPrefKey;
    public final String keyEmail = userEmailKey;
    public final String keyName = userNameKey;
    public final String keyPassword = userPasswordKey;
    public final String keyPhone = "userPhone";

    public SharedPreferences loginPrefs;
    public SharedPreferences.Editor loginPrefsEditor;
    public SharedPreferences preferences;
    public SharedPreferences.Editor editor;

    private final Context context;

    public BookDownloadUtils(Context context) {
        this.context = context;
        loginPrefs = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        loginPrefsEditor = loginPrefs.edit();
        if (bookTypeface == null) {
            bookTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/PublicSans_Regular.ttf");
            appTypeface = bookTypeface;
            titleTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/PublicSans_Medium.ttf");
        }
    }

    /** Opens the session prefs under the names the splash screen uses. */
    public void initialize() {
        preferences = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        editor = preferences.edit();
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /** Today as "yyyy-MM-dd" (the form the reading dates are stored and compared in). */
    public static String getCurrentDate() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    public static String getDeviceDate() {
        return getCurrentDate();
    }

    public static String getCurrentDateTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    public static String getDeviceId() {
        return Settings.Secure.getString(App.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** Lays the window out right to left when the app's language is written that way. */
    public static void setRtlLayout(Window window, Context context) {
        window.getDecorView().setLayoutDirection(context.getResources().getConfiguration().getLayoutDirection());
    }

    public static void applyWindowStyle(Window window, Context context) {
        setRtlLayout(window, context);
    }

    public static void setupWindow(Window window, Context context) {
        setRtlLayout(window, context);
    }

    public int getScreenWidth() {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /** 950 as "950", 1200 as "1.2K", 3400000 as "3.4M". */
    public static String formatCompactNumber(int number) {
        if (number < 1000) {
            return String.valueOf(number);
        }
        if (number < 1000000) {
            return trimZero(number / 1000.0) + "K";
        }
        return trimZero(number / 1000000.0) + "M";
    }

    private static String trimZero(double value) {
        String text = String.format(Locale.US, "%.1f", Math.floor(value * 10) / 10);
        return text.endsWith(".0") ? text.substring(0, text.length() - 2) : text;
    }

    /** Adds the book at that place of ApiUrls.bookList to the favourites, or takes it off when it is one. */
    public void addToFavourites(BookStore store, int position) {
        Book book = ApiUrls.bookList.get(position);
        if (store.isFavourite(book.getId())) {
            store.removeFavourite(book.getId());
        } else {
            store.addFavourite(book);
        }
    }

    /**
     * Downloads the book file (type "epub" or "pdf") and its cover into filesDir/AndroidEBook,
     * reporting the progress by the "speedExceeded" broadcast, and records the book in the store.
     */
    public void downloadBook(final String bookId, final String title, final String coverUrl, final String author,
                             final String fileUrl, final String type) {
        isReady = false;
        final Context appContext = context.getApplicationContext();
        final File folder = new File(appContext.getFilesDir(), BOOK_FOLDER);
        final File bookFile = new File(folder, "filename-" + bookId + "." + type);
        final File coverFile = new File(folder, "cover-" + bookId + ".jpg");
        new Thread(new Runnable() {
            @Override
            public void run() {
                File partFile = new File(folder, bookFile.getName() + ".part");
                try {
                    folder.mkdirs();
                    saveUrl(fileUrl, partFile, new ProgressListener() {
                        int lastPercent = -1;

                        @Override
                        public void onProgress(int percent) {
                            if (percent != lastPercent && percent < 100) {
                                lastPercent = percent;
                                sendProgress(appContext, percent);
                            }
                        }
                    });
                    if (!partFile.renameTo(bookFile)) {
                        throw new IOException("cannot move " + partFile + " to " + bookFile);
                    }
                    try {
                        saveUrl(coverUrl, coverFile, null);
                    } catch (IOException e) {
                        Log.w(TAG, "cover of book " + bookId + " not saved", e);
                    }
                    new BookStore(appContext).insertBook(bookId, title, author, coverFile.getAbsolutePath(), bookFile.getAbsolutePath());
                    isReady = true;
                    sendProgress(appContext, 100);
                } catch (IOException e) {
                    Log.e(TAG, "download of book " + bookId + " failed", e);
                    partFile.delete();
                    isReady = true;
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(appContext, R.string.unexpected_network_error, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }

    private static void sendProgress(Context context, int percent) {
        Intent intent = new Intent("speedExceeded");
        intent.putExtra("currentSpeed", percent);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    interface ProgressListener {
        void onProgress(int percent);
    }

    /** Writes what the address serves into the file; the listener (if any) hears the percent done. */
    static void saveUrl(String address, File file, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + address);
            }
            long length = connection.getContentLengthLong();
            long done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    done += count;
                    if (listener != null && length > 0) {
                        listener.onProgress((int) (done * 100 / length));
                    }
                }
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Puts the book that was opened back under its stored name filename-&lt;id&gt;.epub.epub (the
     * readers open either name; the downloads screen calls this when the reader is left).
     */
    public static void encryptDownloadedBook(String bookId) {
        File folder = new File(App.getInstance().getFilesDir(), BOOK_FOLDER);
        File openedBook = new File(folder, "filename-" + bookId + ".epub");
        File storedBook = new File(folder, "filename-" + bookId + ".epub.epub");
        if (openedBook.exists() && !storedBook.exists()) {
            openedBook.renameTo(storedBook);
        }
    }

    /**
     * Fetches a book's cover and, if a share is still wanted, offers it with the book's title,
     * author and description to the apps that share images.
     */
    public static void downloadAndShareImage(final String coverUrl, final String title, final String author,
                                             final String description, final String fileUrl) {
        final Context appContext = App.getInstance();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File coverFile = new File(appContext.getCacheDir(), "share-cover.jpg");
                    saveUrl(coverUrl, coverFile, null);
                    final Bitmap cover = BitmapFactory.decodeFile(coverFile.getAbsolutePath());
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (!shouldShareImage || cover == null) {
                                return;
                            }
                            shouldShareImage = false;
                            String imagePath = MediaStore.Images.Media.insertImage(appContext.getContentResolver(), cover, title, null);
                            if (imagePath == null) {
                                return;
                            }
                            Intent share = new Intent(Intent.ACTION_SEND);
                            share.setType("image/*");
                            share.putExtra(Intent.EXTRA_STREAM, Uri.parse(imagePath));
                            share.putExtra(Intent.EXTRA_SUBJECT, title);
                            share.putExtra(Intent.EXTRA_TEXT, title + "\n" + appContext.getString(R.string.author_by) + " " + author
                                    + "\n\n" + Html.fromHtml(description).toString());
                            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            appContext.startActivity(Intent.createChooser(share, title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        }
                    });
                } catch (IOException e) {
                    Log.e(TAG, "cover for sharing not fetched", e);
                }
            }
        }).start();
    }
}
