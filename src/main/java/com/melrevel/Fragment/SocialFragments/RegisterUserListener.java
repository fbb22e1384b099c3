/*
 * Receives the result of creating a chat account with email and password for DmsFragment or
 * SocialHomeFragment, depending on which constructor built it. For DmsFragment, success writes the
 * uid, name, email and device token under Users/<uid>, stores the uid as "fire_id" and lists that
 * uid's chats; failure falls back to a sign-in through ReSignInListener. For SocialHomeFragment,
 * success writes the same record and stores the uid in that fragment's prefs, while failure only
 * reads the exception.
 */
package com.melrevel.Fragment.SocialFragments;

import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.HashMap;

// Stores the new chat account's details, or signs in when the account could not be created
class RegisterUserListener implements OnCompleteListener<AuthResult> {

    final String userName, userEmail, userPassword;
    final DmsFragment fragment;
    // set instead of fragment when SocialHomeFragment registers the account
    final SocialHomeFragment homeFragment;

    RegisterUserListener(DmsFragment fragment, String userName, String userEmail, String userPassword){
        this.fragment = fragment;
        this.homeFragment = null;
        this.userName = userName;
        this.userEmail = userEmail;
        this.userPassword = userPassword;

    }

    RegisterUserListener(final SocialHomeFragment homeFragment,final String name, final String email, final String password){

        this.fragment = null;
        this.homeFragment = homeFragment;
        this.userName = name;
        this.userEmail = email;
        this.userPassword = password;
    }

    @Override
    public void onComplete(@NonNull Task<AuthResult> task) {
        // Each constructor sets exactly one of fragment and homeFragment, so this test picks the
        // chain that matches the caller.
        if (homeFragment != null) {
            onHomeComplete(task);
            return;
        }
        if (task.isSuccessful()) {

            String userId = fragment.firebaseAuth.getCurrentUser().getUid();

            Log.d("user_id", userId);

            String deviceToken = FirebaseInstanceId.getInstance().getToken();
            HashMap<String, String> userInfo = new HashMap<>();
            userInfo.put("fuid", userId);
            userInfo.put("name", userName);
            userInfo.put("email", userEmail);
            userInfo.put("device_token", deviceToken);

            // The record write is asynchronous. The id is stored and the chats listed without
            // waiting for it, and AccountCreatedListener signs in again once the write succeeds.
            fragment.rootRef.child("Users").child(userId).setValue(userInfo)
                    .addOnCompleteListener(new AccountCreatedListener(this));

            fragment.prefsEditor.putString("fire_id", userId);
            fragment.prefsEditor.commit();
            fragment.listChatsOf(userId);


        } else {
            Log.d("Reg success error is:", task.getException().toString());

            // A failed create, such as one for an email that already has an account, is retried as
            // a sign-in with the same credentials.
            fragment.firebaseAuth.signInWithEmailAndPassword(userEmail, userPassword)
                    .addOnCompleteListener(new ReSignInListener(this));
        }
    }

    // SocialHomeFragment's chain
    private void onHomeComplete(Task<AuthResult> task) {
        // check the progress of the task
        /*
        If the user was created Successfully,
        get the token from the FirebaseInstanceId
        and
        store the user details and token in the database
         */
        if (task.isSuccessful()) {
            String userId = homeFragment.mAuth.getCurrentUser().getUid();
            Log.d("user_id", userId);
            String token = FirebaseInstanceId.getInstance().getToken();
            Log.d("device_token", token);


            HashMap<String, String> userMap = new HashMap<>();
            userMap.put("fuid", userId);
            userMap.put("name", userName);
            userMap.put("email", userEmail);
            userMap.put("device_token", token);


            // SaveUserDetailsListener receives the write's completion, while the uid is committed
            // to user_editor straight away.
            homeFragment.rootRef.child("Users").child(userId).setValue(userMap)
                    .addOnCompleteListener(new SaveUserDetailsListener(RegisterUserListener.this));

            homeFragment.user_editor.putString("fire_id", userId);
            homeFragment.user_editor.commit();


        }
        else {


            task.getException().toString();
        }
    }
}
