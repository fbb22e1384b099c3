/*
 * Describes one playable video by string id, name, optional DRM details, picture and description,
 * and builds the Intent that opens WatchActivity; UriVideo extends that Intent with its own data.
 */
package com.melrevel.model;

import android.content.Context;
import android.content.Intent;

import com.melrevel.Activity.WatchActivity;

/**
 * Holds the information required to play the data.
 */
public class Video {

    public final String id;
    public final String name;
    public final DrmInfo drmInfo;
    public final String pic, description;

    public Video(String id, String name, DrmInfo drmInfo, String pic, String description) {
        this.id = id;
        this.name = name;
        this.drmInfo = drmInfo;
        this.pic = pic;
        this.description = description;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public DrmInfo getDrmInfo() {
        return drmInfo;
    }

    public String getPic() {
        return pic;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Puts decoder preference, ABR algorithm and description into a new Intent; DRM details are
     * added only when drmInfo is non-null. getDescription is called rather than reading the field,
     * so a subclass override is the one used.
     */
    public Intent buildIntent(
            Context context, boolean preferExtensionDecoders, String abrAlgorithm) {
        Intent intent = new Intent(context, WatchActivity.class);
        intent.putExtra("prefer_extension_decoders", preferExtensionDecoders);
        intent.putExtra("abr_algorithm", abrAlgorithm);
        intent.putExtra("EXTRA_VIDEO_DESCRIPTION", getDescription());
        if (drmInfo != null) {
            drmInfo.updateIntent(intent);
        }
        return intent;
    }

}
