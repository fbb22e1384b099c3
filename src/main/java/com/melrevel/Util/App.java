/*
 * Holds process-wide objects that are built lazily on first use: a Volley queue behind an image
 * loader, and an ExoPlayer stack in which one database provider backs both the download cache and
 * the download manager. getDownloadManager and getDownloadTracker both go through
 * initDownloadManager, so the manager and tracker are built together on the first call and shared
 * after that. buildDataSourceFactory reads the same cache, so playback finds the videos the
 * manager has downloaded. getInstance returns null until onCreate has run.
 */
package com.melrevel.Util;

import android.app.Application;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.database.DatabaseProvider;
import com.google.android.exoplayer2.database.ExoDatabaseProvider;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.google.android.exoplayer2.util.Util;

import java.io.File;
import java.util.concurrent.Executors;

/**
 * The application: one Volley request queue and image loader for the whole app, and the ExoPlayer
 * parts the video screens share (HTTP and cached data sources, renderers, the download manager and
 * its tracker). Videos saved for offline viewing are kept in the download cache.
 */
public class App extends Application {

    public static final String TAG = App.class.getSimpleName();
    private static final String DOWNLOAD_CONTENT_DIRECTORY = "downloads";

    /**
     * Set in onCreate and static, so helper code without a Context can reach the application.
     */
    private static App instance;

    private RequestQueue requestQueue;
    private com.android.volley.toolbox.ImageLoader imageLoader;

    private String userAgent;
    private DatabaseProvider databaseProvider;
    private Cache downloadCache;
    private HttpDataSource.Factory httpDataSourceFactory;
    private DownloadManager downloadManager;
    private DownloadTracker downloadTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Must be set before the HTTP data source factory is first built, because that factory
        // takes whatever value userAgent holds at that moment.
        userAgent = Util.getUserAgent(this, "melrevel");
    }

    public static synchronized App getInstance() {
        return instance;
    }

    /**
     * Built on first use from the application context, so the queue is not tied to any activity's
     * lifetime.
     */
    private RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return requestQueue;
    }

    /** Network images (NetworkImageView) through the shared queue, with a small memory cache. */
    public com.android.volley.toolbox.ImageLoader getImageLoader() {
        if (imageLoader == null) {
            imageLoader = new com.android.volley.toolbox.ImageLoader(getRequestQueue(),
                    new com.android.volley.toolbox.ImageLoader.ImageCache() {
                        // LruCache counts entries by default, so this keeps at most 20 bitmaps
                        // whatever their size and drops the least recently used.
                        private final LruCache<String, Bitmap> cache = new LruCache<>(20);

                        @Override
                        public Bitmap getBitmap(String url) {
                            return cache.get(url);
                        }

                        @Override
                        public void putBitmap(String url, Bitmap bitmap) {
                            cache.put(url, bitmap);
                        }
                    });
        }
        return imageLoader;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        // Every request gets the same tag, so all of them can be cancelled together through the
        // queue by TAG.
        req.setTag(TAG);
        getRequestQueue().add(req);
    }

    /** A data source that plays downloaded videos from the cache and the rest over the network. */
    public DataSource.Factory buildDataSourceFactory() {
        DefaultDataSourceFactory upstreamFactory = new DefaultDataSourceFactory(this, getHttpDataSourceFactory());
        // With no cache write sink, streamed data is never added to the cache; only the
        // DownloadManager fills it. FLAG_IGNORE_CACHE_ON_ERROR makes a failed cache read fall back
        // to the network instead of failing playback.
        return new CacheDataSource.Factory()
                .setCache(getDownloadCache())
                .setUpstreamDataSourceFactory(upstreamFactory)
                .setCacheWriteDataSinkFactory(null)
                .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);
    }

    private HttpDataSource.Factory getHttpDataSourceFactory() {
        if (httpDataSourceFactory == null) {
            httpDataSourceFactory = new DefaultHttpDataSource.Factory().setUserAgent(userAgent);
        }
        return httpDataSourceFactory;
    }

    /** Renderers for playback and for preparing downloads; extension decoders first when preferred. */
    public RenderersFactory buildRenderersFactory(boolean preferExtensionRenderer) {
        // PREFER tries extension decoders before the built-in ones; ON keeps them but tries them
        // after the built-in ones.
        @DefaultRenderersFactory.ExtensionRendererMode
        int extensionRendererMode = preferExtensionRenderer
                ? DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER
                : DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON;
        return new DefaultRenderersFactory(this).setExtensionRendererMode(extensionRendererMode);
    }

    public DownloadManager getDownloadManager() {
        initDownloadManager();
        return downloadManager;
    }

    public DownloadTracker getDownloadTracker() {
        initDownloadManager();
        return downloadTracker;
    }

    /**
     * synchronized so the manager and its tracker are created once, as a pair, even when both
     * getters are called at the same time. The tracker takes the manager, so it must be built
     * second.
     */
    private synchronized void initDownloadManager() {
        if (downloadManager == null) {
            // The fixed pool lets up to six downloads run at once.
            downloadManager = new DownloadManager(this, getDatabaseProvider(), getDownloadCache(),
                    getHttpDataSourceFactory(), Executors.newFixedThreadPool(6));
            downloadTracker = new DownloadTracker(this, getHttpDataSourceFactory(), downloadManager);
        }
    }

    private DatabaseProvider getDatabaseProvider() {
        if (databaseProvider == null) {
            databaseProvider = new ExoDatabaseProvider(this);
        }
        return databaseProvider;
    }

    /**
     * synchronized because SimpleCache locks its folder, and creating a second instance on the
     * same folder throws.
     */
    private synchronized Cache getDownloadCache() {
        if (downloadCache == null) {
            File downloadContentDirectory = new File(getDownloadDirectory(), DOWNLOAD_CONTENT_DIRECTORY);
            // NoOpCacheEvictor never removes anything, so downloaded videos stay until they are
            // deleted through the download manager.
            downloadCache = new SimpleCache(downloadContentDirectory, new NoOpCacheEvictor(), getDatabaseProvider());
        }
        return downloadCache;
    }

    private File getDownloadDirectory() {
        // Null when shared storage is unavailable. Internal storage is then used instead, and
        // downloads saved earlier in the other folder are not found there.
        File directory = getExternalFilesDir(null);
        if (directory == null) {
            directory = getFilesDir();
        }
        return directory;
    }
}
