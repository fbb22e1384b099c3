package com.melrevel.Activity;

/** One page of the first-run introduction: a picture, a heading and a description. */
public class SlideItem {

    private int imageRes;
    private String title;
    private String body;

    public int getImageRes() {
        return imageRes;
    }

    public void setImageRes(int imageRes) {
        this.imageRes = imageRes;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
