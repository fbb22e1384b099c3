// A stand-in for FolioReader (FolioReader-Android, which no registry serves), for this app's code to
// run here. It keeps the Config the app passes (saving it when asked to override the saved one) and the
// place to read from, and openBook(path) opens a plain screen for that book file (FolioActivity).
package com.folioreader;

import android.content.Context;
import android.content.Intent;

import com.folioreader.model.locators.ReadLocator;
import com.folioreader.util.AppUtil;

public class FolioReader {

    static final String EXTRA_BOOK_PATH = "book_path";
    static final String EXTRA_READ_HREF = "read_href";

    private static FolioReader singleton;

    private final Context context;
    private Config config;
    private ReadLocator readLocator;

    private FolioReader(Context context) {
        this.context = context;
    }

    public static synchronized FolioReader get() {
        if (singleton == null) {
            singleton = new FolioReader(applicationContext());
        }
        return singleton;
    }

    public FolioReader setConfig(Config config, boolean overrideConfig) {
        this.config = config;
        if (overrideConfig) {
            AppUtil.saveConfig(context, config);
        }
        return this;
    }

    public FolioReader setReadLocator(ReadLocator readLocator) {
        this.readLocator = readLocator;
        return this;
    }

    public FolioReader openBook(String assetOrSdcardPath) {
        Intent intent = new Intent(context, FolioActivity.class);
        intent.putExtra(EXTRA_BOOK_PATH, assetOrSdcardPath);
        if (readLocator != null) {
            intent.putExtra(EXTRA_READ_HREF, readLocator.getHref());
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return this;
    }

    // FolioReader.get() takes no Context, so the running application is asked for.
    private static Context applicationContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No running application", e);
        }
    }
}
