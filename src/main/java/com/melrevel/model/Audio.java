/*
 * Mutable holder for one audio entry with five strings: title, thumbnail link, media link, a date
 * and a second date-like value named today. They are set either through the five-argument
 * constructor or through setters after the empty constructor.
 */
package com.melrevel.model;

public class Audio {
    private String thumbnailUrl;
    private String title;
    private String url;
    private String date;
    private String today;

    public Audio() {
    }


    public String getDate() {
        return date;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getToday() {
        return today;
    }

    public String getUrl() {
        return url;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setToday(String today) {
        this.today = today;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Arguments run title, thumbnailUrl, url, date, today, which is not the field declaration
     * order, so callers must pass the title first.
     */
    public Audio(String title, String thumbnailUrl, String url, String date, String today) {
        this.thumbnailUrl = thumbnailUrl;
        this.title = title;
        this.url = url;
        this.date = date;
        this.today = today;
    }
}
