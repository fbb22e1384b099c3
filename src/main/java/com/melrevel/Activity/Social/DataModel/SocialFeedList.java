/*
 * Holds one feed post as public string fields, including the comment and like counts, which are
 * kept as text rather than numbers. Callers can build it empty and assign fields, or fill all
 * eleven through the constructor.
 */
package com.melrevel.Activity.Social.DataModel;

public class SocialFeedList {

    public String post_id;
    public String post_email;
    public String post_names;
    public String post_text;
    public String post_image;
    public String post_image_name;
    public String post_time;
    public String post_audience;
    public String post_comments_no;
    public String post_likes_no;
    public String groupname;
    public SocialFeedList() {

    }
    /**
     * The parameter order differs from the field order: post_names comes before post_email. For
     * example, passing ("7", "Ada", "ada-mail", ...) sets post_names to "Ada" and post_email to
     * "ada-mail", so callers must follow this list and not the declarations above.
     */
    public SocialFeedList(String post_id, String post_names, String post_email, String post_text, String post_image, String post_image_name,
                          String post_time, String post_audience, String post_comments_no, String post_likes_no, String groupname) {

        this.post_id = post_id;
        this.post_email = post_email;
        this.post_names = post_names;
        this.post_text = post_text;
        this.post_image = post_image;
        this.post_image_name = post_image_name;
        this.post_time = post_time;
        this.post_audience = post_audience;
        this.post_comments_no = post_comments_no;
        this.post_likes_no = post_likes_no;
        this.groupname = groupname;
    }

}
