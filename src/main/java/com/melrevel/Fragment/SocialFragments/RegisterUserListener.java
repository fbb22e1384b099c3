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

    RegisterUserListener(DmsFragment fragment, String userName, String userEmail, String userPassword){
        this.fragment = fragment;
        this.userName = userName;
        this.userEmail = userEmail;
        this.userPassword = userPassword;

    }

    @Override
    public void onComplete(@NonNull Task<AuthResult> task) {
        if (task.isSuccessful()) {

            String userId = fragment.firebaseAuth.getCurrentUser().getUid();

            Log.d("user_id", userId);

            String uDeviceToken = FirebaseInstanceId.getInstance().getToken();
            HashMap<String, String> userInfo = new HashMap<>();
            userInfo.put("fuid", userId);
            userInfo.put("name", userName);
            userInfo.put("email", userEmail);
            userInfo.put("device_token", uDeviceToken);

            fragment.rootRef.child("Users").child(userId).setValue(userInfo)
                    .addOnCompleteListener(new AccountCreatedListener(this));

            fragment.prefsEditor.putString("fire_id", userId);
            fragment.prefsEditor.commit();


        } else {
            Log.d("Reg success error is:", task.getException().toString());

            fragment.firebaseAuth.signInWithEmailAndPassword(userEmail, userPassword)
                    .addOnCompleteListener(new ReSignInListener(this));
        }
    }
}
