/*
 * Logs one fixed message whenever the sign-in task chained by SaveUserDetailsListener completes;
 * its constructor stores no state.
 */
package com.melrevel.Fragment.SocialFragments;

import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;

class SignInListener implements OnCompleteListener<AuthResult> {
    SignInListener(SaveUserDetailsListener listener){
    }
    @Override
    public void onComplete(@NonNull Task<AuthResult> task) {
        Log.d("fire user signin", "user signed in successfully");
    }
}
