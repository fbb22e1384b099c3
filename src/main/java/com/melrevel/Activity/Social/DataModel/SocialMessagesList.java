package com.melrevel.Activity.Social.DataModel;

/**
 * One chat message as stored under Messages/&lt;me&gt;/&lt;other&gt; (keys message, type, from, date,
 * time, seen). For an image message, message holds the image location.
 */
public class SocialMessagesList {

    private String message;
    private String type;
    private String from;
    private String date;
    private String time;
    private boolean seen;

    public SocialMessagesList() {
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public boolean getSeen() {
        return seen;
    }

    public void setSeen(boolean seen) {
        this.seen = seen;
    }
}
