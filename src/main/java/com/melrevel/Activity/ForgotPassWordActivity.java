/*
 * Checks that an email was typed and the network is up, then sends it Uri-encoded as a GET to
 * forgotPasswordUrl. Each element of the EBOOK_APP array in the reply is shown as a long toast. A
 * success of "1" closes the screen back to the caller; any other outcome leaves the email in place
 * for a retry.
 */
package com.melrevel.Activity;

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

/** Asks the backend to reset the password of the account with the given email (from LoginActivity). */
public class ForgotPassWordActivity extends AppCompatActivity {

    public Toolbar toolbar;
    private EditText emailField;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        BookDownloadUtils.setRtlLayout(getWindow(), this);

        toolbar = findViewById(R.id.toolbar_forgot);
        toolbar.setTitle("Forgot Password");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        emailField = findViewById(R.id.editText_email_forgot);
        progressBar = findViewById(R.id.progressBar_forgot);

        findViewById(R.id.button_forgot).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = emailField.getText().toString();
                // Only emptiness is checked here. Whether the address is valid or known is left to
                // the server, whose msg is shown either way.
                if (email.isEmpty()) {
                    emailField.requestFocus();
                    emailField.setError(getResources().getString(R.string.please_enter_email));
                } else if (BookDownloadUtils.isNetworkAvailable(ForgotPassWordActivity.this)) {
                    resetPassword(email);
                } else {
                    Toast.makeText(ForgotPassWordActivity.this, getResources().getString(R.string.internet_connection), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public void resetPassword(String email) {
        progressBar.setVisibility(View.VISIBLE);
        AsyncHttpClient client = new AsyncHttpClient();
        // The encoded email follows forgotPasswordUrl directly, with no key of its own.
        client.get(ApiUrls.forgotPasswordUrl + Uri.encode(email), null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                Log.d("Response", new String(bytes));
                progressBar.setVisibility(View.GONE);
                try {
                    JSONArray jsonArray = new JSONObject(new String(bytes)).getJSONArray("EBOOK_APP");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject result = jsonArray.getJSONObject(i);
                        // A toast outlives the activity, so this message stays readable after
                        // finish() below closes the screen.
                        Toast.makeText(ForgotPassWordActivity.this, result.getString("msg"), Toast.LENGTH_LONG).show();
                        if (result.getString("success").equals("1")) {
                            finish();
                        }
                    }
                } catch (JSONException e) {
                    // A reply that is not the expected JSON is only logged. The progress bar is
                    // already hidden, so the screen simply stays as it was.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                // The email is kept, so pressing the button again resends the same address.
                progressBar.setVisibility(View.GONE);
                Toast.makeText(ForgotPassWordActivity.this, getResources().getString(R.string.unexpected_network_error), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
