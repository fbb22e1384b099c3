/*
 * Video item with a string id, backed by a single URI, adding extension, ad tag URI and spherical
 * stereo mode. buildIntent extends the base Video Intent for WatchActivity with the URI as data,
 * the title, the id and these fields, then sets a view action.
 */
package com.melrevel.model;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/** Holds the information required to play a URI media item. */
public class UriVideo extends Video {

    /**
     * Log tag taken from the simple class name and used by buildIntent.
     */
    String TAG = UriVideo.class.getSimpleName();
    public final Uri uri;
    public final String extension;
    public final String adTagUri;
    public final String sphericalStereoMode;

    public UriVideo(String id, String name, DrmInfo drmInfo, String pic, String description,
                    Uri uri, String extension, String adTagUri, String sphericalStereoMode) {
        super(id, name, drmInfo, pic, description);
        this.uri = uri;
        this.extension = extension;
        this.adTagUri = adTagUri;
        this.sphericalStereoMode = sphericalStereoMode;
    }

    public Uri getUri() {
        return uri;
    }
    public String getExtension() {
        return extension;
    }
    public String getAdTagUri() {
        return adTagUri;
    }
    public String getSphericalStereoMode() {
        return sphericalStereoMode;
    }

    @Override
    public String getId() {
        return super.getId();
    }
    @Override
    public String getName() {
        return super.getName();
    }
    @Override
    public String getPic() {
        return super.getPic();
    }
    @Override
    public DrmInfo getDrmInfo() {
        return super.getDrmInfo();
    }
    @Override
    public String getDescription() {
        return super.getDescription();
    }

    /**
     * The base Intent already holds description, DRM details and decoder settings, so this
     * override adds only URI-specific data. EXTRA_VIDEO_ID here carries a String, whereas UriMedia
     * puts an int, so the receiver must read the matching type.
     */
    @Override
    public Intent buildIntent(Context context, boolean preferExtensionDecoders,
                              String abrAlgorithm) {
        Log.d(TAG, "Adding to Intent: 1: "+ this.getName());
        return super.buildIntent(context, preferExtensionDecoders, abrAlgorithm)
                .setData(uri)
                .putExtra("EXTRA_VIDEO_TITLE", this.getName())
                .putExtra("EXTRA_VIDEO_ID", this.getId()) // Adding id key here
                .putExtra("extension", extension)
                .putExtra("ad_tag_uri", adTagUri)
                .putExtra("spherical_stereo_mode", sphericalStereoMode)
                .setAction("com.google.android.exoplayer.demo.action.VIEW");
    }
}
