// A stand-in for FolioReader's AppUtil (FolioReader-Android, which no registry serves), for this app's
// code to run here: keeps the reader's Config in the app's preferences between runs.
package com.folioreader.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.folioreader.Config;

public class AppUtil {

    private static final String PREFS = "folioreader";
    private static final String KEY_ALLOWED_DIRECTION = "allowed_direction";

    // Null until a Config was saved.
    public static Config getSavedConfig(Context context) {
        String direction = prefs(context).getString(KEY_ALLOWED_DIRECTION, null);
        if (direction == null) {
            return null;
        }
        return new Config().setAllowedDirection(Config.AllowedDirection.valueOf(direction));
    }

    public static void saveConfig(Context context, Config config) {
        prefs(context).edit().putString(KEY_ALLOWED_DIRECTION, config.getAllowedDirection().name()).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
