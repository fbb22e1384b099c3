// A stand-in for firebase-auth's FirebaseUser (com.google.firebase:firebase-auth, which no registry
// serves), for this app's code to run here: the signed-in account of FirebaseAuth.
package com.google.firebase.auth;

public class FirebaseUser {

    private final String uid;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }
}
