package com.melrevel.model;

/**
 * A named group of videos with its description, shown as the heading of a grouped video list.
 */
public class VideoCategory {
    private final int id;
    private final String name;
    private final String pic;
    private final int count;
    private final String categoryDescription;

    public VideoCategory(int id, String name, String pic, int count, String categoryDescription) {
        this.id = id;
        this.name = name;
        this.pic = pic;
        this.count = count;
        this.categoryDescription = categoryDescription;
    }

    public String getName() {
        return name;
    }

    public String getCategoryDescription() {
        return categoryDescription;
    }
}
