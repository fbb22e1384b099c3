/*
 * Lets the user choose the post audience, Public or Friends, and saves the choice at once under
 * "pref_audience" in the "mypref" preferences that CreatePostActivity reads. On open, the radio
 * group is synced from the stored value. When no value is stored and nothing is checked, "Public"
 * is checked and saved. The toolbar's back arrow returns the stored value in a "NEW_AUDIENCE"
 * result extra and finishes.
 */
package com.melrevel.Activity.Social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.melrevel.R;

public class PostAudience extends AppCompatActivity {
    Toolbar toolbar;
    RadioGroup audienceGroup;
    RadioButton publicButton, friendsButton;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.post_audience);
        toolbar = findViewById(R.id.toolbar_post_audience);
        audienceGroup = findViewById(R.id.rg_post_audience);
        friendsButton = findViewById(R.id.rb_friends);
        publicButton = findViewById(R.id.rb_public);

        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setTitle(getApplicationContext().getResources().getString(R.string.post_audience));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        prefs = getSharedPreferences("mypref", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the saved value rather than the checked button; the listener below commits
                // every change, so the two match.
                String chosenAudience = prefs.getString("pref_audience", null);
                Log.d("New Audience", chosenAudience);

                Intent resultIntent = new Intent();
                resultIntent.putExtra("NEW_AUDIENCE", chosenAudience);
                setResult(Activity.RESULT_OK, resultIntent);
                finish();
            }
        });

        // setting the audience option chosen
        String audienceChosen = prefs.getString("pref_audience", null);
        if (audienceChosen != null) {
            if (audienceChosen.contains("Public")) {
                publicButton.setChecked(true);
            } else {
                friendsButton.setChecked(true);
            }
        } else {
            if (audienceGroup.getCheckedRadioButtonId() == -1) { // when nothing is checked
                publicButton.setChecked(true);
                prefsEditor.putString("pref_audience", "Public");
                prefsEditor.commit();
            }
        }

        // Attached after the initial sync, so checking the stored choice above does not trigger a
        // save. Each change commits synchronously, so CreatePostActivity sees the new value in
        // onPostResume.
        audienceGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                RadioButton checkedRadioButton = findViewById(checkedId);
                // Get the radiogroup's selected radiobutton id
                int radioId = radioGroup.getCheckedRadioButtonId();
                // Is the Radiobutton checked
                boolean isChecked = checkedRadioButton.isChecked();
                // Only the two known button ids are stored, and CreatePostActivity matches on the
                // substring "Public".
                if (isChecked) {
                    if (radioId == R.id.rb_public) {
                        prefsEditor.putString("pref_audience", "Public");
                        prefsEditor.commit();
                    } else if (radioId == R.id.rb_friends) {
                        prefsEditor.putString("pref_audience", "Friends");
                        prefsEditor.commit();
                    }
                }
            }
        });

    }
}
