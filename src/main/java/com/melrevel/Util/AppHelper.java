package com.melrevel.Util;

import android.content.Context;

/**
 * The book list adapters' name for {@link BookDownloadUtils}: the same downloads, and through
 * inheritance the same static fields ({@code AppHelper.bookTypeface} is
 * {@code BookDownloadUtils.bookTypeface}).
 */
public class AppHelper extends BookDownloadUtils {

    public AppHelper(Context context) {
        super(context);
    }
}
