// A stand-in for firebase-database's DatabaseError (com.google.firebase:firebase-database, which no
// registry serves), for this app's code to run here. The app names it only as the parameter of
// onCancelled; the in-process database never cancels a listener, so none is ever made.
package com.google.firebase.database;

public class DatabaseError {

    private DatabaseError() {
    }
}
