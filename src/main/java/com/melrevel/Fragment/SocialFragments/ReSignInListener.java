/*
 * Handles the sign-in tried when RegisterUserListener could not create the chat account. On
 * success it stores the signed-in uid under "fire_id" in the fragment's prefs and lists that
 * account's chats; on failure it only logs.
 */
package com.melrevel.Fragment.SocialFragments;

import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;

class ReSignInListener implements OnCompleteListener<AuthResult> {

    final RegisterUserListener listener;
    ReSignInListener(RegisterUserListener listener){
        this.listener = listener;

    }

    @Override
    public void onComplete(@NonNull Task<AuthResult> task) {
        if (task.isSuccessful()){
            Log.d("fire user signin","user signed in successfully");
            String userId = listener.fragment.firebaseAuth.getCurrentUser().getUid();

            Log.d("Re_signin_fire_id", userId);
            listener.fragment.prefsEditor.putString("fire_id", userId);
            // commit writes synchronously, so the id is stored before listChatsOf runs.
            listener.fragment.prefsEditor.commit();
            listener.fragment.listChatsOf(userId);


        }
        else{
            Log.d("fire user signin","user signed in failed");
        }
    }
}
