/*
 * Holds one chat contact as three strings (email, display name and contact uid). It is either
 * built empty and filled through the setters, or filled at once through the three-argument
 * constructor.
 */
package com.melrevel.Activity.Social.DataModel;

public class SocialChatContactsList {

    private String email;
    private String name;
    private String contact_uid;

    /**
     * Leaves all three fields null until the setters run.
     */
    public SocialChatContactsList() {

    }
    public String getContact_uid() {
        return contact_uid;
    }
    public String getEmail() {
        return email;
    }
    public String getName() {
        return name;
    }
   public void setContact_uid(String contact_uid){
        this.contact_uid = contact_uid;
   }
    public void setEmail(String email){
        this.email = email;
    }
    public void setName(String name){
        this.name = name;
    }
    /**
     * Arguments go in the order email, name, uid, the same order as the fields.
     */
    public SocialChatContactsList(String email, String name, String contact_uid) {

        this.email = email;
        this.name = name;
        this.contact_uid = contact_uid;
    }

}
