/*
 * Holds one post comment as public string fields, which CommentsAdapter reads directly when
 * binding a row.
 */
package com.melrevel.Activity.Social.DataModel;

public class SocialCommentList {
    public String comment_id;
    public String comment_post_id;
    public String comment_time;
    public String comment_users_name;
    public String text_comment;

}
