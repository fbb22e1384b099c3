// A stand-in for firebase-database's ValueEventListener (com.google.firebase:firebase-database, which
// no registry serves), for this app's code to run here: told the data at a location or query.
package com.google.firebase.database;

public interface ValueEventListener {

    void onDataChange(DataSnapshot dataSnapshot);

    void onCancelled(DatabaseError databaseError);
}
