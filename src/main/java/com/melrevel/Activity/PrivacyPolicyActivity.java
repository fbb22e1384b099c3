/*
 * Shows the app's privacy policy by rendering the HTML policy text from the static app info in
 * ApiUrls into a text view below a toolbar with an up button.
 */
package com.melrevel.Activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.melrevel.R;
import com.melrevel.Util.ApiUrls;
import com.melrevel.Util.BookDownloadUtils;

import app.model.AppInfo;

public class PrivacyPolicyActivity extends AppCompatActivity {
    public Toolbar toolbar;   //toolbar object
    private TextView policyTextView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        BookDownloadUtils.setRtlLayout(this.getWindow(), this);
        toolbar = findViewById(R.id.toolbar_privacy_policy);
        toolbar.setTitle(getResources().getString(R.string.privacy_policy));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        policyTextView = findViewById(R.id.textview_privacy_policy);
        // get app info
        AppInfo appInfo = ApiUrls.appInfo;
        // When the app info has not been loaded, the text view keeps whatever text the layout
        // gives it.
        if(appInfo!=null){
            policyTextView.setText(Html.fromHtml(appInfo.getPolicyText()));
        }

    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation acts like the back button and closes this screen.
        onBackPressed();
        return true;
    }
}
