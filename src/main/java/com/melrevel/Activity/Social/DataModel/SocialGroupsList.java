/*
 * Holds one group's details as public string fields. GroupsAdapter reads only the name and image
 * fields when showing a row.
 */
package com.melrevel.Activity.Social.DataModel;

public class SocialGroupsList {

       public String group_id;
       public String group_name;
       public String group_description;
       public String group_admins_name;
       public String group_admin_email;
       public String group_privacy;
       public String group_img;
       public String group_created_time;
       public String group_last_updated;


}
