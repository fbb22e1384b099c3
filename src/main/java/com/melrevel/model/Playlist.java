/*
 * Media that plays a fixed sequence of UriMedia: buildIntent flattens the children into parallel
 * arrays of URI strings and extensions and tags the Intent with a list action.
 */
package com.melrevel.model;

import android.content.Context;
import android.content.Intent;

/** Represents a static playlist of {@link UriMedia} items. */
public class Playlist extends Media {

    public final UriMedia[] children;

    public Playlist(int id, String name, DrmInfo drmInfo, String pic, String description,
                    UriMedia... children) {
        super(id, name, drmInfo, pic, description);
        this.children = children;
    }

    @Override
    public Intent buildIntent(Context context, boolean preferExtensionDecoders,
                              String abrAlgorithm) {
        // Index i of both arrays describes the same child, so uris[i] and extensions[i] stay
        // paired; with three children, both arrays have length three.
        String[] uris = new String[children.length];
        String[] extensions = new String[children.length];
        for (int i = 0; i < children.length; i++) {
            uris[i] = children[i].uri.toString();
            extensions[i] = children[i].extension;
        }
        return super.buildIntent(context, preferExtensionDecoders, abrAlgorithm)
                .putExtra("uri_list", uris)
                .putExtra("extension_list", extensions)
                .setAction("com.google.android.exoplayer.demo.action.VIEW_LIST");
    }
}
