/*
 * Immutable record of one group: id, name, picture, admin email and names, description, creation
 * time and privacy, all kept as strings and exposed only through getters.
 */
package com.melrevel.model;

public class Group {
    private final String adminEmail, adminNames, createdTime, description, groupId,
            groupName, groupPicture, privacy;

    /**
     * Each field is final and set once here. The parameter order (id, name, picture, adminEmail,
     * description, createdTime, adminNames, privacy) differs from the field list, so positional
     * callers must follow this signature. No value is checked, so nulls are stored as given.
     */
    public Group(String groupId, String groupName, String groupPicture,
                 String adminEmail, String description, String createdTime,
                 String adminNames, String privacy) {

        this.groupId = groupId;
        this.groupName = groupName;
        this.groupPicture = groupPicture;
        this.adminEmail = adminEmail;
        this.description = description;
        this.createdTime = createdTime;
        this.adminNames = adminNames;
        this.privacy = privacy;
    }

    public String getAdminEmail() {
        return adminEmail;
    }

    public String getAdminNames() {
        return adminNames;
    }

    public String getCreatedTime() {
        return createdTime;
    }

    public String getDescription() {
        return description;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getGroupPicture() {
        return groupPicture;
    }

    public String getPrivacy() {
        return privacy;
    }
}
