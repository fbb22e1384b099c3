/*
 * Media item backed by a single URI, adding file extension, ad tag URI, spherical stereo mode and
 * two date strings. Its buildIntent first gets the base WatchActivity Intent from Media, then sets
 * the URI as data, adds title, id and the extra fields, and sets a view action. Identity rests on
 * the integer id alone.
 */
package com.melrevel.model;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/** Holds the information required to play a URI media item. */
public class UriMedia extends Media {

    String TAG = UriMedia.class.getSimpleName();
    public final Uri uri;
    public final String extension;
    public final String adTagUri;
    public final String sphericalStereoMode;
    /**
     * date and formattedDate are stored and exposed by getters, but buildIntent does not put them
     * into the Intent.
     */
    public final String date, formattedDate;

    public UriMedia(int id, String name, DrmInfo drmInfo, String pic, String description,
                    Uri uri, String extension, String adTagUri, String sphericalStereoMode,
                    String date, String formattedDate) {
        super(id, name, drmInfo, pic, description);
        this.uri = uri;
        this.extension = extension;
        this.adTagUri = adTagUri;
        this.sphericalStereoMode = sphericalStereoMode;
        this.date = date;
        this.formattedDate = formattedDate;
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

    public String getDate() {
        return date;
    }

    public String getFormattedDate() {
        return formattedDate;
    }

    @Override
    public int getId() {
        return super.getId();
    }

    @Override
    public String getName() {
        return super.getName();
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
     * Uses the id directly as the hash, so equal ids give equal hashes; for example, two items
     * with id 7 both hash to 7 in a HashSet.
     */
    @Override
    public int hashCode() {
        return id;
    }

    /**
     * Two UriMedia objects are equal when their ids match, whatever their names or URIs. Any
     * argument that is not a UriMedia, null included, gives false because the instanceof check
     * fails first.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof UriMedia && this.hashCode() == obj.hashCode();
    }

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
