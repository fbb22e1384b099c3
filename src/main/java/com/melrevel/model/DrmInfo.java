package com.melrevel.model;

import android.content.Intent;

/**
 * The DRM settings of a media item, passed to WatchActivity as intent extras. Items without DRM
 * carry null instead.
 */
public class DrmInfo {
    public final String drmScheme;
    public final String drmLicenseUrl;
    public final String[] drmKeyRequestProperties;
    public final boolean drmMultiSession;

    public DrmInfo(String drmScheme, String drmLicenseUrl, String[] drmKeyRequestProperties,
                   boolean drmMultiSession) {
        this.drmScheme = drmScheme;
        this.drmLicenseUrl = drmLicenseUrl;
        this.drmKeyRequestProperties = drmKeyRequestProperties;
        this.drmMultiSession = drmMultiSession;
    }

    /** Adds the DRM extras to the intent that opens WatchActivity. */
    public void updateIntent(Intent intent) {
        intent.putExtra("drm_scheme", drmScheme);
        intent.putExtra("drm_license_url", drmLicenseUrl);
        intent.putExtra("drm_key_request_properties", drmKeyRequestProperties);
        intent.putExtra("drm_multi_session", drmMultiSession);
    }
}
