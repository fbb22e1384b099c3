// A stand-in for firebase-auth's AuthResult (com.google.firebase:firebase-auth, which no registry
// serves), for this app's code to run here. The app names it only as the result type of sign-in tasks.
package com.google.firebase.auth;

public interface AuthResult {
}
