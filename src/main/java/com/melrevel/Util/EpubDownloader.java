/*
 * Works out the local file name and either opens the file at once or downloads it first. While
 * downloading, a non-cancelable progress dialog is shown and a background thread fetches the file.
 * The result is posted back to the UI thread, which dismisses the dialog and then either opens the
 * book or shows an error toast.
 */
package com.melrevel.Util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.folioreader.FolioReader;
import com.melrevel.R;

import java.io.File;
import java.io.IOException;

/**
 * Opens a book file in the reader, downloading it first into filesDir/AndroidEBook (under the
 * name the address ends in) when it is not there yet.
 */
public class EpubDownloader {

    private static final String TAG = "EpubDownloader";

    private final Activity activity;

    public EpubDownloader(Activity activity) {
        this.activity = activity;
    }

    public void downloadAndOpen(final String url, String fileType) {
        String name = Uri.parse(url).getLastPathSegment();
        // For example, ".../novel" with fileType "epub" becomes "novel.epub", while "novel.epub"
        // stays as it is.
        if (!name.endsWith("." + fileType)) {
            name = name + "." + fileType;
        }
        File folder = new File(activity.getFilesDir(), BookDownloadUtils.BOOK_FOLDER);
        final File book = new File(folder, name);
        if (book.exists()) {
            FolioReader.get().openBook(book.getAbsolutePath());
            return;
        }
        folder.mkdirs();
        final ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(activity.getString(R.string.downloading_message));
        progressDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Writing to a ".part" file means book.exists() is true only after the rename, so
                // an interrupted download is never opened as a finished book.
                final File partFile = new File(book.getPath() + ".part");
                boolean saved;
                try {
                    BookDownloadUtils.saveUrl(url, partFile, null);
                    saved = partFile.renameTo(book);
                } catch (IOException e) {
                    Log.e(TAG, "download of " + url + " failed", e);
                    saved = false;
                }
                // A failed download or rename removes the partial file, so the next attempt starts
                // fresh.
                if (!saved) {
                    partFile.delete();
                }
                // The inner Runnable needs a final copy of the result.
                final boolean opened = saved;
                // The dialog, the reader and the toast must be touched on the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        if (opened) {
                            FolioReader.get().openBook(book.getAbsolutePath());
                        } else {
                            Toast.makeText(activity, R.string.unexpected_network_error, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }).start();
    }
}
