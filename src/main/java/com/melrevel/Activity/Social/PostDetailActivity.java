/*
 * Shows one social post whose text, owner name, date, audience and image link arrive as Intent
 * extras, and lists the post's comments fetched with Volley. onCreate binds the views, fills them
 * from the extras, then calls loadComments, which sends a GET, parses a JSON array into
 * SocialCommentList items and installs a new CommentsAdapter. The comment button reads the user
 * name from the "login" preferences and calls postComment. postComment sends a POST and, when the
 * reply's status is 1, clears the input and calls loadComments again to rebuild the list. Tapping
 * a loaded image turns it into PNG bytes and passes them to PhotoDetailActivity.
 */
package com.melrevel.Activity.Social;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.melrevel.Activity.Social.DataModel.SocialCommentList;
import com.melrevel.Activity.Social.adapters.CommentsAdapter;
import com.melrevel.R;
import com.melrevel.Util.CommonUtils;

import hani.momanii.supernova_emoji_library.Helper.EmojiconEditText;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostDetailActivity extends AppCompatActivity {

    private CardView postImageCard;
    private ImageView postImage, audienceIcon;
    private TextView postText, ownerNameText, dateText,initialsText;
    private EmojiconEditText commentEditText;
    private FloatingActionButton commentButton;
    private RecyclerView commentList;
    private ProgressBar loadingBar;
    private Toolbar toolbar;
    /**
     * Written only by getInitials, and only when the name has more than one word.
     */
    private char lastInitial;
    /**
     * Assigned afresh on every comment-button click rather than in onCreate.
     */
    private SharedPreferences prefs;

    // null while the image has not loaded, or when it is not a plain bitmap
    private Bitmap getImageBitmap(ImageView image) {
        // instanceof is false for a null drawable, so an ImageView with nothing set also yields
        // null here.
        if (!(image.getDrawable() instanceof BitmapDrawable)) {
            return null;
        }
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        return bitmap;
    }

    // load comments
    private void loadComments(String postId) {
        // Show the loading indicator
        loadingBar.setVisibility(View.VISIBLE);
        // Each call builds its own list, so a reload replaces the shown comments instead of
        // appending to them.
        final List<SocialCommentList> commentLists = new ArrayList<>();

        // The id is concatenated directly into the query string.
        final String commentsUrl =
                "https://backend2.devotional-app.example/social/index.php?getcomments"
                        + "&postid=" + postId;

        // Open queue for the download service
        RequestQueue queue = Volley.newRequestQueue(getApplicationContext());
        // declare and Prepare the request
        Log.d("POST ID", postId);
        // Volley runs both listeners on the main thread, which is why they can touch loadingBar
        // and commentList directly.
        StringRequest stringReq =     new StringRequest(Request.Method.GET,
                commentsUrl,

                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("Success", response);
                        try {
                            Log.d("RES", response);
                            // The body must be a top-level JSON array; an object or non-JSON text
                            // throws and lands in the catch below.
                            JSONArray jsonArray = new JSONArray(response);

                            for(int i = 0; i<jsonArray.length(); i++){
                                // Every element needs "names", "comment" and "time"; one missing
                                // key makes getString throw, and the adapter is never replaced, so
                                // items parsed before it are dropped.
                                JSONObject commentJson = jsonArray.getJSONObject(i);
                                SocialCommentList comment = new SocialCommentList();
                                comment.comment_users_name = commentJson.getString("names");
                                comment.text_comment = commentJson.getString("comment");
                                comment.comment_time = commentJson.getString("time");

                                commentLists.add(comment);

                            }

                            // On an empty array the old adapter, if any, stays attached, so
                            // comments from an earlier load remain on screen.
                            if (!commentLists.isEmpty()) {
                                // Declares that adapter changes do not alter the RecyclerView's
                                // own size, letting it skip relayout.
                                commentList.setHasFixedSize(true);
                                commentList.setItemViewCacheSize(20);
                                LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
                                commentList.setLayoutManager(layoutManager);
                                CommentsAdapter commentsAdapter = new CommentsAdapter(getApplicationContext(), commentLists);
                                commentList.setAdapter(commentsAdapter);

                                loadingBar.setVisibility(View.GONE);
                            } else {
                                loadingBar.setVisibility(View.GONE);
                                // empty post
                            }
                        } catch (JSONException e) {
                            Log.d("Show Comments error ", e.toString());
                            loadingBar.setVisibility(View.GONE);
                        }

                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("Error", error.toString());
                        // A network failure only hides the spinner; the list keeps whatever it
                        // showed before.
                        loadingBar.setVisibility(View.GONE);

                    }

                });

        // add to queue
        queue.add(stringReq);


    }

    /**
     * The PNG bytes travel inside the Intent under the "image_picture" key.
     */
    private void openPhotoDetail(byte[] imagePicture, View v) {

        Intent intent = new Intent(getApplicationContext(), PhotoDetailActivity.class);
        intent.putExtra("image_picture", imagePicture);
        startActivity(intent);

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The layout must contain every id looked up below, or the later calls on those views
        // fail.
        setContentView(R.layout.post_detail_activity);

        postText = findViewById(R.id.tv_post_text);
        ownerNameText = findViewById(R.id.tv_post_owner_name);
        dateText = findViewById(R.id.tv_post_date);
        audienceIcon = findViewById(R.id.iv_post_audience);
        postImage = findViewById(R.id.iv_posted_image);
        postImageCard = findViewById(R.id.cv_posted_image);
        commentList = findViewById(R.id.rv_comments_post_detail);
        loadingBar = findViewById(R.id.pb_laoding_comments_detail);
        commentButton = findViewById(R.id.iv_post_comment);
        commentEditText = findViewById(R.id.et_writeComment);
        initialsText = findViewById(R.id.initials);

        // Define toolbar
        toolbar = findViewById(R.id.toolbar);

        toolbar.setTitle("POST");
        toolbar.setTitleTextColor(Color.WHITE);

        // add toolbar as action bar
        setSupportActionBar(toolbar);
        // The navigation icon closes the screen the same way the back button does.
        toolbar.setNavigationOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The caller must supply post_text, name, post_image_name and audience, since each is
        // dereferenced below without a null check.
        final String postText = getIntent().getStringExtra("post_text");
        final String ownerName = getIntent().getStringExtra("name");
        final String postId = getIntent().getStringExtra("id");
        final String audience = getIntent().getStringExtra("audience");
        final String date = getIntent().getStringExtra("date");
        // This local holds the image link and shadows the ImageView field, which is why the view
        // is reached through this.postImage.
        final String postImage = getIntent().getStringExtra("post_image");
        final String postImageName = getIntent().getStringExtra("post_image_name");

        // The server stores line breaks as "<br />"; this undoes the replacement made when a
        // comment is sent.
        this.postText.setText(postText.replaceAll("<br />","\n"));
        ownerNameText.setText(ownerName);
        dateText.setText(date);
        initialsText.setText(getInitials(ownerName));

        Log.e("post_image_name", postImageName);
        // An empty image name means the post has no picture, so both the image and its card are
        // hidden.
        if(!postImageName.equals("")) {

            this.postImage.setVisibility(View.VISIBLE);
            postImageCard.setVisibility(View.VISIBLE);
            // Removes any background so only the Glide-loaded picture shows.
            this.postImage.setBackgroundResource(0);
            Glide.with(getApplicationContext())
                    .load(postImage)
                    .centerCrop()
                    .into(this.postImage);
        }else {
            this.postImage.setVisibility(View.GONE);
            postImageCard.setVisibility(View.GONE);
        }

        // A substring test, so any audience text containing "Public" gets the earth icon.
        if(audience.contains("Public")) {
            audienceIcon.setImageResource(R.drawable.earth);
        }else{
            audienceIcon.setImageResource(R.drawable.blue_social);
        }

        // load comments for this post
        loadComments(postId);

        // When the user clicks the posted image
        this.postImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Convert imageview to bitmap
                Bitmap bitmap = getImageBitmap(PostDetailActivity.this.postImage);
                // Until Glide has delivered a bitmap, a tap does nothing.
                if (bitmap == null) {
                    return;
                }
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // PNG is lossless, so the quality argument of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                byte[] byteArray = stream.toByteArray();
                // Pass the image data to next activity to be displayed
                openPhotoDetail(byteArray, PostDetailActivity.this.postImage);
            }
        });

        // comment on Post
        commentButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // If no user name is stored, name is null and encodeParam sends it as the text
                // "null".
                prefs = getApplicationContext().getSharedPreferences("login", Context.MODE_PRIVATE);
                String name = prefs.getString("userName", null);
                // The regex "\\n" matches a newline, so "a" newline "b" is sent as "a<br />b".
                String comment = commentEditText.getText().toString().replaceAll("\\n", "<br />");
                Log.d("comment", comment);
                // The emptiness check inside postComment reads the edit text again rather than
                // this converted string.
                postComment(postId, name, comment);
            }
        });
    }

    // URL-encodes a query parameter value; null is sent as the text "null"
    private static String encodeParam(String value) {
        String text = String.valueOf(value);
        try {
            // Spaces become "+" and symbols are percent-escaped, so "<br />" is sent as
            // "%3Cbr+%2F%3E".
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always available on Java, so this fallback only returns the raw text.
            return text;
        }
    }

    public void postComment(String postId, String name, String comment) {

        // Only zero-length input is rejected; a comment made only of spaces is still sent.
        if (TextUtils.isEmpty(commentEditText.getText().toString())) {
            Toast.makeText(getApplicationContext(), "Please add a comment to post", Toast.LENGTH_LONG).show();
        } else {

            // All values travel in the query string even though the method is POST; the request
            // has no body.
            String createCommentUrl = "https://backend2.devotional-app.example/social/index.php?comments"
                    + "&postid=" + encodeParam(postId) + "&names=" + encodeParam(name)
                    + "&comment=" + encodeParam(comment);

            Log.d("Post CREATECOMMENT_URL", createCommentUrl);

            RequestQueue queue = Volley.newRequestQueue(getApplicationContext());

            Request<String> stringRequest = new StringRequest(Request.Method.POST, createCommentUrl,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.d("Success", response);
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                // Only status 1 counts as success; any other value does nothing,
                                // and a missing "status" key throws and is only printed.
                                if (jsonObject.getInt("status") == 1) {
                                    // success
                                    Toast.makeText(getApplicationContext(), "Posted comment", Toast.LENGTH_SHORT).show();

                                    // reset the edit text
                                    commentEditText.setText(null);

                                    // The keyboard is shown again so the user can keep typing
                                    // another comment.
                                    CommonUtils.showKeyboardFromContext(getApplicationContext());

                                    // reload comments
                                    loadComments(postId);


                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    },

                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.d("Error", error.toString());

                        }

                    });
            // set up the retry policy
            // set up the timeout
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0f));
            // The retry policy is set before the request is queued, since the queue may start
            // dispatching as soon as it is added.
            queue.add(stringRequest);
        }
    }

    private char getFirstLetter(String firstName) {
        // Stays 0 when the string is empty, so an empty first word yields the character '\0' as
        // its initial.
        char firstLetter = 0;
        try {
            // Get the first character
            firstLetter = firstName.charAt(0);
        } catch (StringIndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        return firstLetter;
    }

    public String getInitials(String name) {

        String lastName;

        String delims = " ";
        // split keeps empty leading and middle pieces but drops trailing ones, e.g. "Mary Ann Lee"
        // gives ["Mary","Ann","Lee"] and initials "ML", while " Ann" gives ["","Ann"] and initials
        // '\0' plus 'A'.
        String[] names = name.split(delims);

        // Get first name
        String firstName = names[0];
        char firstLetter = getFirstLetter(firstName);

        // Check for more than one name. If there is, use only the first and last name.
        if (names.length > 1) {

            System.out.println("First character of first name: " + firstLetter);

            // Get the last name by getting the last element of the array
            lastName = names[names.length - 1];
            // Because trailing empty pieces are dropped, the last element is non-empty whenever
            // there are two or more, so charAt(0) has a character to read.
            lastInitial = lastName.charAt(0);
            System.out.println("First character of last name: " + lastInitial);

            return "" + firstLetter + lastInitial;
        } else {
            System.out.println("First character name: " + firstLetter);
            // A single word gives one letter, e.g. "Ann" gives "A"; an empty name splits to [""]
            // and gives "\0".
            return String.valueOf(firstLetter);
        }
    }
}
