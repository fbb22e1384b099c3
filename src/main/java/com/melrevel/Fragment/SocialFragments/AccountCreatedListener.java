/*
 * Runs after a new chat account's user record is written: on success it signs in again with the
 * registering listener's email and password and hands the result to SignInCompleteListener, while
 * a failed write is ignored.
 */
package com.melrevel.Fragment.SocialFragments;

import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

class AccountCreatedListener implements OnCompleteListener<Void> {

    final RegisterUserListener listener;

    AccountCreatedListener(RegisterUserListener listener){
        this.listener = listener;
    }
    @Override
    public void onComplete(@NonNull Task<Void> task) {
        if (task.isSuccessful()) {
            Log.d("Register fire user", "Account created and details updated");

            listener.fragment.firebaseAuth.signInWithEmailAndPassword(listener.userEmail, listener.userPassword)
                    .addOnCompleteListener(new SignInCompleteListener(this));

        }
    }
}
