package com.melrevel.Fragment.SocialFragments;

import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.HashMap;

class RegisterUserListener implements OnCompleteListener<AuthResult> {

    final SocialHomeFragment fragment;
    final String name;
    final String email;
    final String password;
    RegisterUserListener(final SocialHomeFragment mfragment,final String name, final String email, final String password){

        this.fragment = mfragment;
        this.name = name;
        this.email = email;
        this.password = password;
    }
    @Override
    public void onComplete(@NonNull Task<AuthResult> task) {
        // check the progress of the task
        /*
        If the user was created Successfully,
        get the token from the FirebaseInstanceId
        and
        store the user details and token in the database
         */
        if (task.isSuccessful()) {
            String user_id = fragment.mAuth.getCurrentUser().getUid();
            Log.d("user_id", user_id);
            String token = FirebaseInstanceId.getInstance().getToken();
            Log.d("device_token", token);


            HashMap<String, String> userMap = new HashMap<>();
            userMap.put("fuid", user_id);
            userMap.put("name", name);
            userMap.put("email", email);
            userMap.put("device_token", token);


            fragment.secondary.child("Users").child(user_id).setValue(userMap)
                    .addOnCompleteListener(new SaveUserDetailsListener(RegisterUserListener.this));

            fragment.user_editor.putString("fire_id", user_id);
            fragment.user_editor.commit();


        }
        else {


            task.getException().toString();
        }
    }
}
