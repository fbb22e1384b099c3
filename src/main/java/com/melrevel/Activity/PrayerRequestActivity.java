/*
 * Lets the signed-in user send a prayer request. onCreate fills the name and email fields from the
 * "login" preferences and loads a locally stored profile picture from the database row for that
 * email. The submit button and the toolbar save action both require non-empty request text, then
 * pass the email field, the text and today's date to submitPrayerRequest. That method sends a GET
 * to the prayer request endpoint and, for each entry in the reply's "result" array, shows its
 * message. A success value of "1" also reveals the success view and clears the text.
 */
package com.melrevel.Activity;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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

public class PrayerRequestActivity extends AppCompatActivity {
    public Toolbar toolbar;   //toolbar object
    private EditText emailInput, nameInput, requestInput;
    Button submitButton;
    /**
     * Static, so it is shared by every instance of the activity and reassigned on each onCreate.
     */
    private static SharedPreferences prefs;
    CircleImageView profileImage;

    TextView successMessageView;
    private ProgressBar progressBar;
    TextView titleView;
    DatabaseHelper dbHelper; //database helper object


    /**
     * The progress bar shown here is hidden again in onFailure or after the result loop in
     * onSuccess.
     */
    public void submitPrayerRequest(String userEmail, String prayer_request, String device_date) {
        progressBar.setVisibility(View.VISIBLE); // show progress bar

        // Each value is encoded with Uri.encode and the client's own URL encoding is turned off
        // next, so values are encoded exactly once, e.g. a space becomes %20.
        String url = ApiUrls.prayerRequestUrl +
                "&email="+Uri.encode(userEmail)+
                "&prayer_request="+Uri.encode(prayer_request)+
                "&device_date="+Uri.encode(device_date);
        AsyncHttpClient client = new AsyncHttpClient();
        client.setURLEncodingEnabled(false);
        client.get(url, null, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int i, Header[] headers, byte[] responseBody, Throwable error) {
                progressBar.setVisibility(View.GONE); // dismiss progress bar
            }

            @Override
            public void onSuccess(int i, Header[] headers, byte[] responseBody) {
                Log.d("Response", new String(responseBody));
                String jsonString = new String(responseBody);
                try {
                    JSONObject jo = new JSONObject(jsonString);
                    // Every entry in the "result" array is handled, so a reply with several
                    // entries shows several toasts; a missing "result", "msg" or "success" goes to
                    // the catch.
                    JSONArray responseArray = jo.getJSONArray("result"); // get the result tag list
                    for (int count = 0; count < responseArray.length(); count++) {
                        JSONObject responseObject = responseArray.getJSONObject(count); // get the actual result object
                        String msg = responseObject.getString("msg");
                        // success is compared as the string "1"; any other value counts as failure
                        // and only shows the message.
                        if(responseObject.getString("success").equals("1")){
                            Toast.makeText(PrayerRequestActivity.this, msg, Toast.LENGTH_SHORT).show();
                            // show success message
                            successMessageView.setVisibility(View.VISIBLE);
                            requestInput.setText("");
                        }
                        else {
                            Toast.makeText(PrayerRequestActivity.this, msg, Toast.LENGTH_SHORT).show();
                        }
                    }

                    progressBar.setVisibility(View.GONE); // dismiss progress bar
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_testimony);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        BookDownloadUtils.setRtlLayout(this.getWindow(), this);
        dbHelper = new DatabaseHelper(this); // instantiate database helper
        //load prefs
        prefs = getSharedPreferences("login", MODE_PRIVATE);
        String userName = prefs.getString("userName", null);
        String userEmail = prefs.getString("userEmail", null);
        String profileId = prefs.getString("profileId", null);

        toolbar = findViewById(R.id.toolbar_edit_profile);
        toolbar.setTitle(getResources().getString(R.string.prayer_request));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        progressBar = findViewById(R.id.progressbar_edit_profile);
        nameInput = findViewById(R.id.editText_name_edit_profile);
        emailInput = findViewById(R.id.editText_email_edit_profile);
        requestInput = findViewById(R.id.edt_testimony);
        requestInput.setHint("Share your prayer request");
        successMessageView = findViewById(R.id.success_msg);
        titleView = findViewById(R.id.pg_title);
        profileImage = findViewById(R.id.imageView_user_edit_profile);

        // Looks up the user row by the stored email; when no row matches, the image view keeps its
        // layout image.
        Cursor cursor = dbHelper.getUserCursorByEmail(prefs.getString("userEmail", null));
        if(cursor != null && cursor.moveToFirst()){
            // The column holds a local file path that is decoded straight into a bitmap.
            String imageUrl = cursor.getString(cursor.getColumnIndex("local_img_url"));
            // An empty path falls back to the bundled default user image.
            if(!TextUtils.isEmpty(imageUrl)){
                Bitmap userImage = BitmapFactory.decodeFile(imageUrl);
                // set user image
                profileImage.setImageBitmap(userImage);
            }
            else{
                // set default user image
                profileImage.setImageDrawable(getResources().getDrawable(R.drawable.adduser));
            }
        }
        progressBar.setVisibility(View.GONE);
        // set text
        nameInput.setText(userName);
        emailInput.setText(userEmail);
        titleView.setText("Prayer Request");
        submitButton = findViewById(R.id.btn_testimony);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = emailInput.getText().toString();
                String request = requestInput.getText().toString();
                // Same empty check and submission as the save action in onOptionsItemSelected, so
                // both entry points behave alike.
                if (request.isEmpty()) {
                    requestInput.requestFocus();
                    requestInput.setError("Prayer Request cannot be empty");
                } else {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    // The date is formatted as yyyy-MM-dd in the device's default time zone.
                    String today = sdf.format(new Date());
                    submitPrayerRequest(email, request, today);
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
        // Handles save and the home button; returning true for every item marks all of them as
        // consumed.
        switch (item.getItemId()){
            case R.id.action_save:
                String email = emailInput.getText().toString();
                String request = requestInput.getText().toString();
                if(request.isEmpty()){
                    requestInput.requestFocus();
                    requestInput.setError("Prayer Request cannot be empty");
                }
                else{
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    String today = sdf.format(new Date());
                    submitPrayerRequest(email, request, today);
                }
                break;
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
