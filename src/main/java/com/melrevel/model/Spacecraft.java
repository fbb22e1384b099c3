package com.melrevel.model;

/**
 * A row of SpacecraftAdapter: a name, a location, a comment and an image URL.
 */
public class Spacecraft {
    private final String name, location, comment, img;

    public Spacecraft(String name, String location, String comment, String img) {
        this.name = name;
        this.location = location;
        this.comment = comment;
        this.img = img;
    }

    public String getName() {
        return name;
    }

    public String getLocation() {
        return location;
    }

    public String getComment() {
        return comment;
    }

    public String getImg() {
        return img;
    }
}
