/*
 * Describes one playable item by integer id, name, optional DRM details, picture and description,
 * and turns it into an Intent that opens WatchActivity. Subclasses extend buildIntent by calling
 * super first and then adding their own extras.
 */
package com.melrevel.model;

import android.content.Context;
import android.content.Intent;

import com.melrevel.Activity.WatchActivity;

/**
 * Holds the information required to play the data.
 */
public class Media {

    public final int id;
    public final String name;
    public final DrmInfo drmInfo;
    public final String pic, description;

    public Media(int id, String name, DrmInfo drmInfo, String pic, String description) {
        this.id = id;
        this.name = name;
        this.drmInfo = drmInfo;
        this.pic = pic;
        this.description = description;
    }

    public int getId() {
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
     * Builds the base Intent with decoder preference, ABR algorithm and description. The DRM step
     * runs only when drmInfo is non-null, so items without DRM leave it out. Subclasses chain
     * further calls onto the returned Intent.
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
