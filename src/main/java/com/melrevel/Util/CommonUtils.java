package com.melrevel.Util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.inputmethod.InputMethodManager;

import com.melrevel.R;
import com.melrevel.model.Media;
import com.melrevel.model.UriMedia;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/** Small helpers the screens share: the signed-in user, the cache of server replies, videos, keyboard. */
public class CommonUtils {

    private static final String TAG = "CommonUtils";
    /** Server replies kept under a key, so a screen can show the last reply before the new one arrives. */
    private static final String RESPONSES_PREFS = "responses";

    public static String getUserEmail(Context context) {
        return context.getSharedPreferences("login", Context.MODE_PRIVATE).getString("userEmail", null);
    }

    public static String getUserName(Context context) {
        return context.getSharedPreferences("login", Context.MODE_PRIVATE).getString("userName", null);
    }

    public static void saveResponse(Context context, String key, String response) {
        context.getSharedPreferences(RESPONSES_PREFS, Context.MODE_PRIVATE).edit().putString(key, response).apply();
    }

    /** The reply last saved under the key, or null. */
    public static String readSavedValue(Context context, String key) {
        return context.getSharedPreferences(RESPONSES_PREFS, Context.MODE_PRIVATE).getString(key, null);
    }

    public static void saveString(Context context, String key, String value) {
        saveResponse(context, key, value);
    }

    public static String loadString(Context context, String key) {
        return readSavedValue(context, key);
    }

    /** The first letters of the first and last names ("Ada Lovelace" gives "AL"); "" for no name. */
    public static String getInitials(String name) {
        if (name == null || name.trim().isEmpty()) {
            return "";
        }
        String[] names = name.trim().split("\\s+");
        String initials = names[0].substring(0, 1);
        if (names.length > 1) {
            initials += names[names.length - 1].substring(0, 1);
        }
        return initials;
    }

    /** A player setting (KEY_PREFER_EXTENSION_DECODER, KEY_ABR_ALGORITHM) from the app's settings. */
    public static String getPreferenceOrDefault(Context context, String key, String defaultValue) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(key, defaultValue);
    }

    /**
     * The video items of a reply array: {videoid, title, description, thumbnail, url, date,
     * formatted_date}.
     */
    public static ArrayList<Media> parseMediaList(Context context, JSONArray array) throws JSONException {
        ArrayList<Media> medias = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject video = array.getJSONObject(i);
            medias.add(new UriMedia(Integer.parseInt(video.getString("videoid")),
                    video.getString("title"),
                    null,
                    video.getString("thumbnail"),
                    video.getString("description"),
                    Uri.parse(video.getString("url")),
                    null, null, null,
                    video.getString("date"),
                    video.getString("formatted_date")));
        }
        return medias;
    }

    /**
     * 0 when the video can be saved for offline viewing, otherwise the text to show: only plain
     * videos can be saved (no playlists, ads or protected videos).
     */
    public static int getDownloadUnsupportedReason(Media media) {
        if (media instanceof UriMedia && media.drmInfo == null && ((UriMedia) media).adTagUri == null) {
            return 0;
        }
        return R.string.exo_download_failed;
    }

    public static void showKeyboard(Activity activity) {
        showKeyboardFromContext(activity);
    }

    public static void showKeyboardFromContext(Context context) {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    public static float dpToPx(float dp, Context context) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Copies the books an earlier version kept in the shared storage folder AndroidEBook into the
     * app's own book folder (filesDir/AndroidEBook), where the book screens look for them.
     */
    public static void importBooks(Context context) {
        File oldFolder = new File(Environment.getExternalStorageDirectory(), "AndroidEBook");
        File bookFolder = new File(context.getFilesDir(), "AndroidEBook");
        File[] oldBooks = oldFolder.listFiles();
        if (oldBooks == null) {
            return;
        }
        bookFolder.mkdirs();
        for (File oldBook : oldBooks) {
            File book = new File(bookFolder, oldBook.getName());
            if (oldBook.isFile() && !book.exists()) {
                try (InputStream in = new FileInputStream(oldBook); OutputStream out = new FileOutputStream(book)) {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                } catch (IOException e) {
                    Log.e(TAG, "import of " + oldBook + " failed", e);
                    book.delete();
                }
            }
        }
    }
}
