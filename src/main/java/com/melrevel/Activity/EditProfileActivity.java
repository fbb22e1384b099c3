/*
 * Fills three fields from the intent, then checks in order that name, email and phone are
 * non-empty and that the network is up. It then sends a GET to the profile-update URL with the
 * profile id and the three encoded values. The reply holds an array under EBOOK_APP, and each
 * element's msg is shown. When success is "1", the new values are written through
 * BookDownloadUtils's login-preferences editor, ProfileActivity is brought to the top of the task
 * and this screen closes. On HTTP failure only a toast is shown and the entered text stays.
 */
package com.melrevel.Activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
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
 * Edits the name, email and phone ProfileActivity shows (extras name, email, phone, profileId) and
 * saves them to the user's profile. The saved values replace the signed-in user's in the login
 * preferences, and the profile screen is opened again to show them.
 */
public class EditProfileActivity extends AppCompatActivity {

    public Toolbar toolbar;
    private EditText nameField, emailField, phoneField;
    private ProgressBar progressBar;
    /**
     * Its loginPrefsEditor and key names decide where the saved values land. It is created in
     * onCreate, so saveProfile depends on onCreate having run.
     */
    private BookDownloadUtils appUtils;
    /**
     * Appended to the URL as it stands, with no Uri.encode; a missing extra becomes the text null.
     */
    String profileId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        BookDownloadUtils.setRtlLayout(getWindow(), this);
        appUtils = new BookDownloadUtils(this);

        toolbar = findViewById(R.id.toolbar_edit);
        toolbar.setTitle(getResources().getString(R.string.edit_profile));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        Intent intent = getIntent();
        profileId = intent.getStringExtra("profileId");
        nameField = findViewById(R.id.editText_name_edit);
        emailField = findViewById(R.id.editText_email_edit);
        phoneField = findViewById(R.id.editText_phone_edit);
        progressBar = findViewById(R.id.progressBar_edit);
        nameField.setText(intent.getStringExtra("name"));
        emailField.setText(intent.getStringExtra("email"));
        phoneField.setText(intent.getStringExtra("phone"));

        findViewById(R.id.button_save_edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = nameField.getText().toString();
                String email = emailField.getText().toString();
                String phone = phoneField.getText().toString();
                // Only the first empty field gets an error per click; the others are checked on
                // the next press. Text of spaces alone counts as content here.
                if (name.isEmpty()) {
                    nameField.setError(getResources().getString(R.string.please_enter_name));
                } else if (email.isEmpty()) {
                    emailField.setError(getResources().getString(R.string.please_enter_email));
                } else if (phone.isEmpty()) {
                    phoneField.setError(getResources().getString(R.string.please_enter_phone));
                } else if (BookDownloadUtils.isNetworkAvailable(EditProfileActivity.this)) {
                    saveProfile(name, email, phone);
                } else {
                    Toast.makeText(EditProfileActivity.this, getResources().getString(R.string.internet_connection), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * The parameters are final so the anonymous handler can still write them to the preferences
     * when the reply arrives.
     */
    public void saveProfile(final String name, final String email, final String phone) {
        progressBar.setVisibility(View.VISIBLE);
        // The id follows PROFILE_UPDATE_URL with no key name, while the other values carry their
        // own keys.
        String url = ApiUrls.PROFILE_UPDATE_URL + profileId + "&name=" + Uri.encode(name) + "&email=" + Uri.encode(email) + "&phone=" + Uri.encode(phone);
        // A new client is made for each call. The handler's callbacks run on the thread that
        // issued the request, here the main thread, so views are changed directly.
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(url, null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                Log.d("profile update", new String(bytes));
                progressBar.setVisibility(View.GONE);
                try {
                    // Any JSON error ends in the catch, which only logs; a missing EBOOK_APP,
                    // success or msg is one example. The progress bar is already hidden by then,
                    // and no toast appears.
                    JSONArray jsonArray = new JSONObject(new String(bytes)).getJSONArray("EBOOK_APP");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject result = jsonArray.getJSONObject(i);
                        Toast.makeText(EditProfileActivity.this, result.getString("msg"), Toast.LENGTH_SHORT).show();
                        // The value is compared as text. A numeric 1 in the reply also matches,
                        // since getString turns it into "1".
                        if (result.getString("success").equals("1")) {
                            appUtils.loginPrefsEditor.putString(appUtils.userNameKey, name);
                            appUtils.loginPrefsEditor.putString(appUtils.userEmailKey, email);
                            appUtils.loginPrefsEditor.putString(appUtils.keyPhone, phone);
                            // commit writes to disk before returning, so the values are stored
                            // before the next screen starts.
                            appUtils.loginPrefsEditor.commit();
                            // Without SINGLE_TOP, CLEAR_TOP finishes an existing ProfileActivity
                            // and everything above it, then starts a fresh one. finish() also ends
                            // this screen when no ProfileActivity was in the task.
                            startActivity(new Intent(EditProfileActivity.this, ProfileActivity.class)
                                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                            finish();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                progressBar.setVisibility(View.GONE);
                // Nothing is saved and the fields keep their text, so pressing save again retries
                // the same values.
                Toast.makeText(EditProfileActivity.this, getResources().getString(R.string.unexpected_network_error), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
