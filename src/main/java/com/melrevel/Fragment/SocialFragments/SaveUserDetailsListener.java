/*
 * Completion callback for a task with no result value: on success it signs in with the email and
 * password held by the RegisterUserListener it was built with. The sign-in goes through that
 * listener's fragment's Firebase Auth instance and hands its result to a SignInListener. On
 * failure it does nothing.
 */
package com.melrevel.Fragment.SocialFragments;

import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

class SaveUserDetailsListener implements OnCompleteListener<Void> {

    private final RegisterUserListener registerListener;


    SaveUserDetailsListener(final RegisterUserListener listener){
        registerListener=listener;
    }
    @Override
    public void onComplete(@NonNull Task<Void> task) {
        // check the progress of the task.
        if (task.isSuccessful()) {
            Log.d("Register fire user", "Account created and details updated");

            //Account created successfully and details updated
            //Sign in the newly created user

            registerListener.homeFragment.mAuth.signInWithEmailAndPassword(registerListener.userEmail, registerListener.userPassword)
                    .addOnCompleteListener(new SignInListener(SaveUserDetailsListener.this));

        }
    }
}
