/*
 * Immutable record of one post inside a group: poster name and email, message text, group id and
 * name, profile picture, post id, time, an image link, and comment and like counts, all held as
 * strings.
 */
package com.melrevel.model;

public class Post4Group {
    private final String groupId, groupName, imgProfilePic, postId, posterEmail, posterName,
            time, txtMessage, imgServerUrl, numComments, numLikes;

    /**
     * The parameter order (posterName, txtMessage, groupName, imgProfilePic, postId, posterEmail,
     * time, numComments, numLikes, groupId, imgServerUrl) does not follow the field list. All
     * eleven parameters are strings, so a swapped argument still compiles.
     */
    public Post4Group(String posterName, String txtMessage, String groupName,
                      String imgProfilePic, String postId, String posterEmail,
                      String time, String numComments,
                      String numLikes, String groupId, String imgServerUrl) {
        this.posterName = posterName;
        this.txtMessage = txtMessage;
        this.groupName = groupName;
        this.imgProfilePic = imgProfilePic;
        this.postId = postId;
        this.posterEmail = posterEmail;
        this.time = time;
        this.numComments = numComments;
        this.numLikes = numLikes;
        this.groupId = groupId;
        this.imgServerUrl = imgServerUrl;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getImgProfilePic() {
        return imgProfilePic;
    }

    public String getImgServerUrl() {
        return imgServerUrl;
    }

    /**
     * Counts come back as the strings given to the constructor; parse them before doing any
     * arithmetic.
     */
    public String getNumComments() {
        return numComments;
    }

    public String getNumLikes() {
        return numLikes;
    }

    public String getPostId() {
        return postId;
    }

    public String getPosterEmail() {
        return posterEmail;
    }

    public String getPosterName() {
        return posterName;
    }

    public String getTime() {
        return time;
    }

    public String getTxtMessage() {
        return txtMessage;
    }
}
