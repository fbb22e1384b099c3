/*
 * An ExoPlayer download service that runs downloads from the application's shared DownloadManager
 * in the foreground with a progress notification, and posts a separate notification when a
 * download completes or fails. The helper is created in onCreate, which runs before the framework
 * asks for any notification.
 */
package com.melrevel.Service;

import android.app.Notification;

import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadService;
import com.google.android.exoplayer2.scheduler.PlatformScheduler;
import com.google.android.exoplayer2.ui.DownloadNotificationHelper;
import com.google.android.exoplayer2.util.NotificationUtil;
import com.google.android.exoplayer2.util.Util;
import com.melrevel.R;
import com.melrevel.Util.App;

import java.util.List;

public class PlayerDownloadService extends DownloadService {

    /**
     * A static counter starting at 2, so per-download notifications never take the foreground id
     * 1. It rises with each one, so earlier notifications stay instead of being replaced.
     */
    private static int notificationId = 2;
    private DownloadNotificationHelper notificationHelper;

    public PlayerDownloadService() {
        // Foreground notification id 1 and channel download_channel, the same channel the helper
        // in onCreate posts to.
        super(
                1,
                DEFAULT_FOREGROUND_NOTIFICATION_UPDATE_INTERVAL,
                "download_channel",
                R.string.exo_download_notification_channel_name);
        // Resets the shared counter whenever an instance is built, so ids start again from 2.
        notificationId = 2;
    }

    @Override
    protected DownloadManager getDownloadManager() {
        // The cast requires the application class to be App; any other class throws
        // ClassCastException.
        App application = (App) getApplication();
        return application.getDownloadManager();
    }

    @Override
    protected PlatformScheduler getScheduler() {
        // Job id 1 for the platform scheduler; below API 21 null leaves the service with no
        // scheduler.
        return Util.SDK_INT >= 21 ? new PlatformScheduler(this, 1) : null;
    }

    @Override
    protected Notification getForegroundNotification(List<Download> downloads) {
        // A progress notification covering the current downloads, with no content intent and no
        // message.
        return notificationHelper.buildProgressNotification(this, R.drawable.ic_download, null, null, downloads);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notificationHelper = new DownloadNotificationHelper(this, "download_channel");

    }

    @Override
    protected void onDownloadChanged(Download download) {
        Notification notification;
        switch (download.state) {
            case Download.STATE_COMPLETED:
                // The text is request.data decoded as UTF-8, so whatever was put there when the
                // download was queued is shown.
                notification = notificationHelper.buildDownloadCompletedNotification(this,
                        R.drawable.ic_download_done,
                        /* contentIntent= */ null,
                        Util.fromUtf8Bytes(download.request.data));
                break;
            case Download.STATE_FAILED:
                notification = notificationHelper.buildDownloadFailedNotification(this,
                        R.drawable.ic_download_done,
                        /* contentIntent= */ null,
                        Util.fromUtf8Bytes(download.request.data));
                break;
            default:
                // Other states, such as queued or downloading, post no extra notification.
                return;
        }
        NotificationUtil.setNotification(this, notificationId++, notification);
    }
}
