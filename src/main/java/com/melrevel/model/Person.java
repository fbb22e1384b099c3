package com.melrevel.model;

/**
 * A user of the social area as the friends replies list them. The username is null where a reply
 * has none.
 */
public class Person {
    private final String name, email, username, photo;

    public Person(String name, String email, String username, String photo) {
        this.name = name;
        this.email = email;
        this.username = username;
        this.photo = photo;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getUsername() {
        return username;
    }

    public String getPhoto() {
        return photo;
    }
}
