package com.melrevel.Activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.melrevel.R;

/**
 * A new version of the app (extras UPDATE_TYPE "forced" or "optional", UPDATE_TITLE,
 * UPDATE_CONTENT). Update opens the app's store page. An optional update can be put off with Later
 * or back; a forced one can't.
 */
public class UpdateActivity extends AppCompatActivity {

    private boolean forced;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);

        forced = "forced".equals(getIntent().getStringExtra("UPDATE_TYPE"));
        ((TextView) findViewById(R.id.textView_update_title)).setText(getIntent().getStringExtra("UPDATE_TITLE"));
        ((TextView) findViewById(R.id.textView_update_content)).setText(getIntent().getStringExtra("UPDATE_CONTENT"));

        findViewById(R.id.button_update).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
            }
        });

        Button laterButton = findViewById(R.id.button_update_later);
        laterButton.setVisibility(forced ? View.GONE : View.VISIBLE);
        laterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        if (!forced) {
            super.onBackPressed();
        }
    }
}
