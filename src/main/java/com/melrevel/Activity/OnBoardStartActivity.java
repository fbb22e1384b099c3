/*
 * Routes each launch without a layout of its own. When "have_not_seen" in "greet_once_13" is
 * absent or true, it opens OnBoardingActivity if the network is up, else InternetActivity.
 * Otherwise SplashScreenActivity opens with the "click_action" extra passed on as "action". Every
 * branch finishes this activity, so back never returns to it.
 */
package com.melrevel.Activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.melrevel.Util.BookDownloadUtils;

public class OnBoardStartActivity extends AppCompatActivity {

    SharedPreferences greetPrefs;

    String clickAction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent().getExtras() != null) {
            Log.d("value=", String.valueOf(getIntent().getExtras().get("click_action")));
            // String.valueOf turns a missing key into the text "null"; with no extras at all the
            // field stays null.
            clickAction = String.valueOf(getIntent().getExtras().get("click_action"));
        }

        greetPrefs = getSharedPreferences("greet_once_13", MODE_PRIVATE);

        // The flag is only read here, never written.
        Boolean firstTime = greetPrefs.getBoolean("have_not_seen", true);

        if (firstTime) {

            if (BookDownloadUtils.isNetworkAvailable(this)){

                Log.d("PREF", "TRUE");
                Intent intent = new Intent(this, OnBoardingActivity.class);
                startActivity(intent);
                finish();
            }else {
                Log.d("internet==>", "NO INTERNET");
                Intent intent = new Intent(this, InternetActivity.class);
                startActivity(intent);
                finish();
            }
        } else {

            Log.d("PREF", "FALSE");

            Intent intent = new Intent(this, SplashScreenActivity.class);
            intent.putExtra("action", clickAction);
            Log.d("intent->", clickAction + " 1");
            startActivity(intent);
            finish();
        }
    }
}
