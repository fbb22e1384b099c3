package com.melrevel.model;

/**
 * A comment on a group post: who wrote it, the text and when.
 */
public class GroupPostComment {
    private final String name, comment, time;

    public GroupPostComment(String name, String comment, String time) {
        this.name = name;
        this.comment = comment;
        this.time = time;
    }

    public String getName() {
        return name;
    }

    public String getComment() {
        return comment;
    }

    public String getTime() {
        return time;
    }
}
