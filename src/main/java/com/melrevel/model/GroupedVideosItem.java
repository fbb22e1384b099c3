/*
 * Pairs one VideoCategory with the VideoAdapter that lists its videos, so a list of these items
 * can drive a sectioned display; both references can be replaced later through setters.
 */
package com.melrevel.model;

import app.adapter.VideoAdapter;

public class GroupedVideosItem {
    private VideoCategory category;
    private VideoAdapter videosAdapter;

    public GroupedVideosItem(VideoCategory category, VideoAdapter adapter) {
        this.category = category;
        this.videosAdapter = adapter;
    }

    public VideoCategory getCategory() {
        return category;
    }
    public VideoAdapter getVideosAdapter() {
        return videosAdapter;
    }

    public void setCategory(VideoCategory category) {
        this.category = category;
    }
    public void setVideosAdapter(VideoAdapter videosAdapter) {
        this.videosAdapter = videosAdapter;
    }
}
