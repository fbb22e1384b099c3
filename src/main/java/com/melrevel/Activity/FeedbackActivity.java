/*
 * Shows the signed-in user's name and email from the login preferences and accepts non-empty
 * feedback. It sends the feedback as a GET to the feedback URL, together with the email and
 * BookDownloadUtils's device date. Each element of the reply's result array gives a msg to toast.
 * A success of "1" reveals the success text and clears the field for a new message. userEmail is
 * read once in onCreate and reused by each submit.
 */
package com.melrevel.Activity;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.melrevel.R;
import com.melrevel.Util.ApiUrls;
import com.melrevel.Util.BookDownloadUtils;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Support: the user's feedback sent to the backend with their email and the device date, a form
 * like the testimony and prayer request screens (drawer support item, options menu feedback item).
 */
public class FeedbackActivity extends AppCompatActivity {

    public Toolbar toolbar;
    private ProgressBar progressBar;
    private EditText feedbackField;
    private TextView successMessage;
    private String userEmail;

    /**
     * Called from the button with the stored email and the current device date. The progress bar
     * it shows is hidden by both callbacks.
     */
    public void submitFeedback(String email, String feedback, String date) {
        progressBar.setVisibility(View.VISIBLE);
        // feedbackUrl is followed directly by &email=, so the first parameter here starts with an
        // ampersand. The three values are joined after their keys as they stand.
        final String url = ApiUrls.feedbackUrl + "&email=" + email + "&feedback=" + feedback + "&device_date=" + date;
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(url, null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                Log.d("Response", new String(bytes));
                progressBar.setVisibility(View.GONE);
                try {
                    // This reply carries its array under result, not EBOOK_APP. A missing key
                    // throws into the catch, which only logs.
                    JSONArray results = new JSONObject(new String(bytes)).getJSONArray("result");
                    for (int i = 0; i < results.length(); i++) {
                        JSONObject resultObj = results.getJSONObject(i);
                        Toast.makeText(FeedbackActivity.this, resultObj.getString("msg"), Toast.LENGTH_SHORT).show();
                        if (resultObj.getString("success").equals("1")) {
                            // Once shown, the success text stays visible; no later reply hides it
                            // again.
                            successMessage.setVisibility(View.VISIBLE);
                            feedbackField.setText("");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // A network failure only hides the progress bar. No message appears, and the typed
            // feedback stays in the field for another try.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        // Fixed to portrait, so turning the device does not recreate the activity.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        BookDownloadUtils.setRtlLayout(getWindow(), this);

        SharedPreferences loginPrefs = getSharedPreferences("login", MODE_PRIVATE);
        // May be null when no user is stored. The email view then shows nothing, and the request
        // carries the text null.
        userEmail = loginPrefs.getString("userEmail", null);

        toolbar = findViewById(R.id.toolbar_feedback);
        toolbar.setTitle("Feedback");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        progressBar = findViewById(R.id.progressBar_feedback);
        feedbackField = findViewById(R.id.editText_feedback);
        successMessage = findViewById(R.id.textView_feedback_success);
        ((TextView) findViewById(R.id.textView_name_feedback)).setText(loginPrefs.getString("userName", null));
        ((TextView) findViewById(R.id.textView_email_feedback)).setText(userEmail);

        findViewById(R.id.button_feedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String feedback = feedbackField.getText().toString();
                // Unlike the group post screen, text of spaces alone passes this check.
                if (feedback.isEmpty()) {
                    feedbackField.requestFocus();
                    feedbackField.setError("Feedback cannot be empty");
                } else {
                    submitFeedback(userEmail, feedback, BookDownloadUtils.getDeviceDate());
                }
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
