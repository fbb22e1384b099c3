/*
 * Holds one person's public profile as strings. FindFriendsAdapter reads the name, email and image
 * fields.
 */
package com.melrevel.Activity.Social.DataModel;

public class SocialProfileFriendsList {

    public String profile_name;
    public String profile_email;
    public String profile_image;
    public String profile_handle;


}
