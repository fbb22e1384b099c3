/*
 * Mirrors the download manager's index in a map keyed by content URI. The constructor fills the
 * map from the index and registers a manager listener that later replaces or drops entries. That
 * listener then notifies every registered Listener. isDownloaded and toggleDownload only read the
 * map. toggleDownload sends add or remove commands to PlayerDownloadService, so the map changes
 * only once the manager reports the result.
 */
package com.melrevel.Util;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadCursor;
import com.google.android.exoplayer2.offline.DownloadHelper;
import com.google.android.exoplayer2.offline.DownloadIndex;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.exoplayer2.offline.DownloadService;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;
import com.melrevel.R;
import com.melrevel.Service.PlayerDownloadService;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Keeps track of the videos saved for offline viewing and tells its listeners when that set
 * changes. The video rows ask it whether a video is saved and toggle its offline copy.
 */
public class DownloadTracker {

    /** Told whenever a download is added, changes state or is removed. */
    public interface Listener {
        void onDownloadsChanged();
    }

    private static final String TAG = "DownloadTracker";

    private final Context context;
    private final DataSource.Factory dataSourceFactory;
    /**
     * A copy-on-write set lets a listener remove itself inside onDownloadsChanged without breaking
     * the notification loop, and adding the same listener twice keeps one entry.
     */
    private final CopyOnWriteArraySet<Listener> listeners;
    /**
     * One entry per request URI: a later download of the same URI replaces the earlier entry.
     */
    private final HashMap<Uri, Download> downloads;
    private final DownloadIndex downloadIndex;

    public DownloadTracker(Context context, DataSource.Factory dataSourceFactory, DownloadManager downloadManager) {
        // The application context is kept so that the service commands and toasts sent later do
        // not depend on the caller's activity.
        this.context = context.getApplicationContext();
        this.dataSourceFactory = dataSourceFactory;
        listeners = new CopyOnWriteArraySet<>();
        downloads = new HashMap<>();
        downloadIndex = downloadManager.getDownloadIndex();
        downloadManager.addListener(new DownloadManagerListener());
        loadDownloads();
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public boolean isDownloaded(Uri uri) {
        Download download = downloads.get(uri);
        // A failed download counts as not downloaded, so the row offers to download it again
        // rather than remove it.
        return download != null && download.state != Download.STATE_FAILED;
    }

    /**
     * The download button of a video row: removes the offline copy when the video is saved,
     * otherwise prepares the video and hands its download to PlayerDownloadService, with the
     * video's name as the request data (the service's notifications show it).
     */
    public void toggleDownload(FragmentManager fragmentManager, String name, Uri uri, String extension,
                              RenderersFactory renderersFactory) {
        Download download = downloads.get(uri);
        // Queued, running, stopped and completed downloads all take this branch, so tapping
        // cancels an unfinished download as well as deleting a finished one.
        if (download != null && download.state != Download.STATE_FAILED) {
            // The entry stays in the map until onDownloadRemoved arrives; false asks the service
            // not to start in the foreground.
            DownloadService.sendRemoveDownload(context, PlayerDownloadService.class, download.request.id, false);
            return;
        }
        // A null MIME type, which plain files get, leaves the type unset on the MediaItem.
        MediaItem mediaItem = new MediaItem.Builder().setUri(uri).setMimeType(getMimeType(uri, extension)).build();
        DownloadHelper helper = DownloadHelper.forMediaItem(context, mediaItem, renderersFactory, dataSourceFactory);
        // Preparation runs asynchronously; whichever callback fires releases the helper.
        helper.prepare(new DownloadHelper.Callback() {
            @Override
            public void onPrepared(DownloadHelper helper) {
                // The name becomes the request's data as UTF-8 bytes.
                DownloadRequest request = helper.getDownloadRequest(Util.getUtf8Bytes(name));
                DownloadService.sendAddDownload(context, PlayerDownloadService.class, request, false);
                helper.release();
            }

            @Override
            public void onPrepareError(DownloadHelper helper, IOException e) {
                Log.e(TAG, "Failed to start download", e);
                Toast.makeText(context, R.string.exo_download_failed, Toast.LENGTH_LONG).show();
                helper.release();
            }
        });
    }

    private static String getMimeType(Uri uri, String extension) {
        // The extension, when given, overrides the URI path; for example "m3u8" infers HLS and
        // yields the HLS playlist type.
        switch (Util.inferContentType(uri, extension)) {
            case C.TYPE_DASH:
                return MimeTypes.APPLICATION_MPD;
            case C.TYPE_HLS:
                return MimeTypes.APPLICATION_M3U8;
            case C.TYPE_SS:
                return MimeTypes.APPLICATION_SS;
            default:
                return null;
        }
    }

    private void loadDownloads() {
        // Try-with-resources closes the cursor; if the query fails, the map keeps whatever was
        // read before the failure and the tracker still works.
        try (DownloadCursor loadedDownloads = downloadIndex.getDownloads()) {
            while (loadedDownloads.moveToNext()) {
                Download download = loadedDownloads.getDownload();
                downloads.put(download.request.uri, download);
            }
        } catch (IOException e) {
            Log.w(TAG, "Failed to query downloads", e);
        }
    }

    private class DownloadManagerListener implements DownloadManager.Listener {

        @Override
        public void onDownloadChanged(DownloadManager downloadManager, Download download, Exception finalException) {
            // Every state change, not only a new download, replaces the entry and notifies all
            // listeners.
            downloads.put(download.request.uri, download);
            for (Listener listener : listeners) {
                listener.onDownloadsChanged();
            }
        }

        @Override
        public void onDownloadRemoved(DownloadManager downloadManager, Download download) {
            // Dropping the entry makes isDownloaded return false for the URI.
            downloads.remove(download.request.uri);
            for (Listener listener : listeners) {
                listener.onDownloadsChanged();
            }
        }
    }
}
