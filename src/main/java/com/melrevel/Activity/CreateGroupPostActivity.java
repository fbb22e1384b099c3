/*
 * Takes the typed text, rejects text that is blank after trimming, turns newlines into HTML line
 * breaks and sends it in one POST through the app's shared Volley queue, with the signed-in user's
 * email and name from the login preferences. The group id and name are read from the intent in
 * onCreate, held in fields and appended to the request URL in submitGroupPost. On status 1 the
 * screen returns RESULT_OK and closes; any other status shows the server's msg and keeps the text
 * for another try.
 */
package com.melrevel.Activity;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.melrevel.R;
import com.melrevel.Util.ApiUrls;
import com.melrevel.Util.App;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes a text post into one group (extras GROUP_NAME, GROUP_ID) through the same create request
 * as CreatePostActivity, with the group's id and name. GroupsFragment, which starts this for a
 * result, then lists the group's posts again.
 */
public class CreateGroupPostActivity extends AppCompatActivity {

    Toolbar toolbar;
    EditText postInput;
    ProgressBar progressBar;
    /**
     * Set once from the intent extras. Either may be null if the starter leaves it out, and each
     * passes through Uri.encode into the URL.
     */
    String groupName, groupId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_group_post);

        groupName = getIntent().getStringExtra("GROUP_NAME");
        groupId = getIntent().getStringExtra("GROUP_ID");

        toolbar = findViewById(R.id.toolbar_create_group_post);
        toolbar.setTitle("Create");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ((TextView) findViewById(R.id.textView_group_post_name)).setText(groupName);
        postInput = findViewById(R.id.editText_group_post);
        progressBar = findViewById(R.id.progressBar_group_post);

        // Only the preferences object is captured here; getString runs inside onClick, so the
        // values sent are those stored when the button is pressed.
        final SharedPreferences loginPrefs = getSharedPreferences("login", MODE_PRIVATE);
        Button postButton = findViewById(R.id.button_group_post);
        postButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String post = postInput.getText().toString();
                // trim is used only for this check: text of spaces alone is rejected, but a valid
                // post is sent untrimmed.
                if (post.trim().isEmpty()) {
                    postInput.setError("Please write something");
                } else {
                    // Example: "Hi\nall" is sent as "Hi<br />all"; the regex \n matches each
                    // newline character.
                    submitGroupPost(post.replaceAll("\\n", "<br />"), loginPrefs.getString("userEmail", null), loginPrefs.getString("userName", null));
                }
            }
        });
    }

    /**
     * Every value rides in the query string, each Uri.encode'd. The progress bar stays visible
     * until one of the two listeners hides it.
     */
    public void submitGroupPost(String post, String email, String names) {
        progressBar.setVisibility(View.VISIBLE);
        // The email follows CREATE_POST_URL with no key of its own. Concatenating a null reference
        // appends the four characters null, so imgurl carries that word for a text-only post.
        String url = ApiUrls.CREATE_POST_URL + Uri.encode(email) + "&names=" + Uri.encode(names) + "&post=" + Uri.encode(post)
                + "&imgurl=" + null + "&groupid=" + Uri.encode(groupId) + "&groupname=" + Uri.encode(groupName);
        Log.d("Group post URL", url);
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressBar.setVisibility(View.GONE);
                try {
                    JSONObject responseJson = new JSONObject(response);
                    // getInt throws JSONException when status is missing or not a number. The
                    // catch then only logs, leaving the progress bar hidden and the screen open.
                    if (responseJson.getInt("status") == 1) {
                        Toast.makeText(getApplicationContext(), "Post successfully published", Toast.LENGTH_SHORT).show();
                        // The result is set before finish so that the caller receives it.
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        // optString returns an empty string when msg is absent, so this toast can
                        // be blank.
                        Toast.makeText(getApplicationContext(), responseJson.optString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), "please check your network and try again", Toast.LENGTH_SHORT).show();
            }
        });
        // No retry: a post must not be published twice.
        request.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1f));
        // The shared queue runs the request off the main thread and calls both listeners back on
        // it, which is why they can touch views directly.
        App.getInstance().addToRequestQueue(request);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow acts like the back key; returning true marks the navigation as
        // handled.
        onBackPressed();
        return true;
    }
}
