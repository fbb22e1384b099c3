/*
 * Lets a logged-in user send a testimony. onCreate fills the name and email fields from the
 * "login" preferences and loads the profile picture from the local database. The submit button
 * checks that the testimony is not empty, stamps it with the device date and calls
 * submitTestimony, which sends a GET request. Its callback reads the reply and updates the
 * progress bar, success message and testimony field that the class keeps as fields.
 */
package com.melrevel.Activity;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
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

import de.hdodenhof.circleimageview.CircleImageView;

import data.local.db.DatabaseHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewTestimonyActivity extends AppCompatActivity {

    public Toolbar toolbar;
    CircleImageView userImage;
    private ProgressBar progressBar;
    private EditText nameField, emailField;
    private EditText testimonyField;
    Button submitButton;
    TextView successMessage;
    DatabaseHelper dbHelper;
    /**
     * Read for the "userName" and "userEmail" keys that prefill the form.
     */
    private static SharedPreferences loginPrefs;

    /**
     * Each value goes through Uri.encode before being joined onto the base URL with "&", so a
     * space becomes %20 and an "&" inside a testimony becomes %26 and cannot split the query.
     */
    public void submitTestimony(String email, String testimony, String date) {

        progressBar.setVisibility(View.VISIBLE);

        final String url = ApiUrls.testimonyUrl + "&email=" + Uri.encode(email) + "&testimony=" + Uri.encode(testimony) + "&device_date=" + Uri.encode(date);

        AsyncHttpClient client = new AsyncHttpClient();
        // Encoding is turned off so the library sends the hand-encoded URL as built, without
        // encoding it again.
        client.setURLEncodingEnabled(false);
        client.get(url, null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                Log.d("Response", new String(bytes));
                String response = new String(bytes);

                try {

                    JSONObject reply = new JSONObject(response);
                    JSONArray results = reply.getJSONArray("result");

                    // Each reply entry's "msg" is shown as a toast. Only success "1" reveals the
                    // success message and clears the testimony; name and email stay filled for
                    // another submission.
                    for (int j = 0; j < results.length(); j++) {
                        JSONObject resultObj = results.getJSONObject(j);
                        String msg = resultObj.getString("msg");
                        if (resultObj.getString("success").equals("1")) {

                            Toast.makeText(NewTestimonyActivity.this, msg, Toast.LENGTH_SHORT).show();
                            successMessage.setVisibility(View.VISIBLE);
                            testimonyField.setText("");

                        } else {
                            Toast.makeText(NewTestimonyActivity.this, msg, Toast.LENGTH_SHORT).show();
                        }
                    }

                    // Reached only when the whole reply parses.
                    progressBar.setVisibility(View.GONE);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                // A network or HTTP failure hides the bar without any message.
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_testimony);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        dbHelper = new DatabaseHelper(this);

        BookDownloadUtils.setRtlLayout(getWindow(), this);

        loginPrefs = getSharedPreferences("login", MODE_PRIVATE);

        String userName = loginPrefs.getString("userName", null);
        String userEmail = loginPrefs.getString("userEmail", null);
        loginPrefs.getString("profileId", null);

        toolbar = findViewById(R.id.toolbar_edit_profile);
        toolbar.setTitle(getResources().getString(R.string.share_testimony));
        setSupportActionBar(toolbar);
        userImage = findViewById(R.id.imageView_user_edit_profile);

        // The email from preferences selects the profile row. With a row, a non-empty
        // "local_img_url" is decoded from that file path and an empty one shows the placeholder;
        // without a row, the layout's own image stays.
        String email = loginPrefs.getString("userEmail", null);
        Cursor profileCursor = dbHelper.getProfileByEmail(email);
        if (profileCursor != null && profileCursor.moveToFirst()) {
            String imagePath = profileCursor.getString(profileCursor.getColumnIndex("local_img_url"));
            if (!TextUtils.isEmpty(imagePath)) {
                Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
                userImage.setImageBitmap(bitmap);
            } else {
                Drawable drawable = getResources().getDrawable(R.drawable.adduser);
                userImage.setImageDrawable(drawable);
            }
        }

        // The up arrow is handled both in onOptionsItemSelected and onSupportNavigateUp, and both
        // go back.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        progressBar = findViewById(R.id.progressbar_edit_profile);

        nameField = findViewById(R.id.editText_name_edit_profile);
        emailField = findViewById(R.id.editText_email_edit_profile);
        testimonyField = findViewById(R.id.edt_testimony);
        successMessage = findViewById(R.id.success_msg);

        // Hidden until a submission starts.
        progressBar.setVisibility(View.GONE);

        // The email field stays editable, and submission sends its current text, not the stored
        // value.
        nameField.setText(userName);
        emailField.setText(userEmail);

        submitButton = findViewById(R.id.btn_testimony);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = emailField.getText().toString();
                String testimony = testimonyField.getText().toString();

                // Only an empty string is rejected; whitespace-only text passes.
                if (testimony.isEmpty()) {
                    testimonyField.requestFocus();
                    testimonyField.setError("Testimony cannot be empty");
                } else {

                    // The pattern gives a four-digit year, month and day joined by dashes, in the
                    // device's default time zone.
                    SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd");
                    Date date = new Date();

                    String submitDate = timeFormat.format(date);
                    submitTestimony(email, testimony, submitDate);
                }

            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit_profile_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the home item is handled, yet true is returned for every item, so none reaches
        // other handlers.
        switch (item.getItemId()) {

            case android.R.id.home:
                onBackPressed();
                break;
        }
        return true;
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
