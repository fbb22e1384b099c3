package com.melrevel.Util;

import android.content.Context;

/** Saved server replies, in the same store as CommonUtils.saveResponse/readSavedValue. */
public class PrefUtils {

    public static void saveString(Context context, String key, String value) {
        CommonUtils.saveResponse(context, key, value);
    }

    /** The value saved under the key, or null. */
    public static String getString(Context context, String key) {
        return CommonUtils.readSavedValue(context, key);
    }
}
