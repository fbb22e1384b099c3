/*
 * Shows a no-internet screen whose cancel button closes it and whose try-again button restarts at
 * OnBoardStartActivity.
 */
package com.melrevel.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.melrevel.R;

public class InternetActivity extends AppCompatActivity {

    Button tryAgainButton;
    Button cancelButton;
//initialize the views
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_internet);

        //linking to views declared in xml
        tryAgainButton = findViewById(R.id.btn_tryagain);
        cancelButton = findViewById(R.id.btn_cancelnow);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        tryAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The onboarding start screen is opened again, and this screen finishes so that
                // Back does not return to it.
                Intent intent = new Intent(InternetActivity.this, OnBoardStartActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }
}
