/*
 * Builds and submits a social post, either text alone or an image with a caption, and closes when
 * the server answers with status 1. The post action in the options menu is enabled or dimmed by
 * text watchers and by image picks. All of them use the stored menu, so onCreateOptionsMenu has to
 * run before they can toggle it. Images come from the camera or the gallery through a bottom
 * sheet, and their file path is kept under "pic_path" in the "mypref" preferences, where the
 * upload reads it back. The audience comes from the same preferences, written by PostAudience, and
 * the user's name and email come from the "login" preferences.
 */
package com.melrevel.Activity.Social;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.card.MaterialCardView;
import com.melrevel.R;
import com.rishabhharit.roundedimageview.RoundedImageView;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import cc.cloudist.acplibrary.ACProgressFlower;

public class CreatePostActivity extends AppCompatActivity {
    Toolbar toolbar;
    EditText postTextInput;
    TextView userNameView;
    MaterialCardView postToCard;
    LinearLayout addToPostLayout, imagesAvailableLayout, pickFromCameraLayout, pickFromGalleryLayout;
    TextView audienceView;
    ImageView audienceIcon, closeImageButton;
    /**
     * Set in onCreateOptionsMenu and read by the text watchers and onActivityResult to toggle the
     * post action; it is null until the menu has been created.
     */
    Menu menu;
    EditText postImageCaption;
    SharedPreferences loginPrefs;
    /**
     * Fetched again before each use; holds "pic_path" for the chosen image and "pref_audience" for
     * the audience.
     */
    private SharedPreferences mypref;
    private SharedPreferences.Editor prefsEditor;

    /**
     * Whether postImageView has a drawable decides, at posting time, between an image post and a
     * text-only post.
     */
    RoundedImageView postImageView, addPicView;
    ACProgressFlower progressDialog;
    BottomSheetDialog imagePickerSheet;

    // Escapes a value for the request's query string; a null value stays "null".
    private static String encodeQueryValue(String value) {
        if (value == null) {
            return "null";
        }
        try {
            // For example "a b&c" becomes "a+b%26c", so spaces and ampersands in the post text
            // cannot split the query.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this fallback is not expected to run; if it
            // did, the value would be sent unescaped.
            return value;
        }
    }

    /**
     * Sends the post fields in the query string and the image as a multipart part named
     * "post_img", read from the file at pic_path rather than from the preview. postText may be
     * null, and the query then carries "null". Every outcome handled below dismisses the progress
     * dialog, and status 1 also closes the activity.
     */
    public void submitPostWithImage(
            final String postText,
            final String email,
            final String username,
            final String pic_path,
            final String audience
    ) {
        progressDialog.show();
        String url =
    "https://backend2.daily-devotional.example/social/?create&email="
        + encodeQueryValue(email) +
        "&names=" + encodeQueryValue(username) +
        "&post=" + encodeQueryValue(postText) +
        "&imgurl=" + encodeQueryValue(pic_path) +
        "&audience="+ encodeQueryValue(audience);

        Log.d("Post URL", url);

        // The anonymous subclass supplies the file parts through its getByteData override.
        MultipartRequest imageUploadRequest = new MultipartRequest(Request.Method.POST, url, new Response.Listener<NetworkResponse>() {
            @Override
            public void onResponse(NetworkResponse response) {
                Log.d("Succes Response", response.toString());
                try {
                    // The body is decoded with the charset named in the response headers. A
                    // decoding or JSON failure only dismisses the dialog and leaves the screen
                    // open for another try.
                    String responseText = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                    Log.d("Succes Response2", responseText);
                    try {
                        JSONObject responseJson = new JSONObject(responseText);
                        // Only a "status" of 1 is treated as success; otherwise the server's message is shown.
                        int status = responseJson.getInt("status");
                        if (status == 1) {
                            progressDialog.dismiss();
                            finish();
                        } else {
                            progressDialog.dismiss();
                            Toast.makeText(getApplicationContext(), responseJson.optString("msg"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        progressDialog.dismiss();
                        e.printStackTrace();
                    }
                } catch (UnsupportedEncodingException e) {
                    progressDialog.dismiss();
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Log.d("Upload Error", error.toString());
            }
        }) {
            /*
             *pass files using below method
             * */
            @Override
            protected Map<String, MultipartRequest.DataPart> getByteData() {
                Map<String, MultipartRequest.DataPart> params = new HashMap<>();
                long imageName = System.currentTimeMillis();
                // The part is named by the current time in milliseconds plus ".jpeg", for example
                // 123456789.jpeg. The file is decoded and recompressed as a quality-80 JPEG by
                // bitmapToJpegBytes, so the original file bytes are not what gets uploaded.
                params.put("post_img", new MultipartRequest.DataPart(imageName + ".jpeg", bitmapToJpegBytes(BitmapFactory.decodeFile(pic_path))));
                return params;
            }
        };
        // A new request queue is created for each submission.
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.add(imageUploadRequest);
        // With a negative retry count Volley makes no further attempt after a failure, so a failed
        // upload goes straight to the error listener.
        imageUploadRequest.setRetryPolicy(new DefaultRetryPolicy(0,
                -1,
                1f));
    }
    /**
     * Sends a text-only post as a POST with all fields in the query string. Unlike the image
     * upload, success shows a confirmation toast before closing, and a network error shows a hint
     * to check the connection.
     */
    public void submitTextPost(final String postText, final String email, final String username, final String audience) {
        progressDialog.show();
        // Concatenating null yields the text "null", the same value encodeQueryValue produces for
        // a null image path.
        String url = "https://backend2.daily-devotional.example/social/?create&email="+encodeQueryValue(email) +"&names="+encodeQueryValue(username)+"&post="+encodeQueryValue(postText)+"&imgurl="+null+"&audience="+encodeQueryValue(audience);
        Log.d("Post URL", url);
        Log.d("post url", url);
        RequestQueue rq = Volley.newRequestQueue(this);
        StringRequest stringRequest =
                new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("Success", response);
                        try {
                            JSONObject responseJSON = new JSONObject(response);
                            // getInt throws JSONException when "status" is missing or not numeric,
                            // and that case lands in the catch below.
                            int status = responseJSON.getInt("status");
                            if (status == 1) {
                                progressDialog.dismiss();
                                Toast.makeText(getApplicationContext(), "Post successfully published", Toast.LENGTH_SHORT).show();
                                finish(); // finish the CreatePostActivity activity if the post is successfully published

                            } else {
                                progressDialog.dismiss();
                                Toast.makeText(getApplicationContext(), responseJSON.optString("msg"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            progressDialog.dismiss();
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("Error", error.toString());
                        progressDialog.dismiss();
                        Toast.makeText(getApplicationContext(), "please check your network and try again", Toast.LENGTH_SHORT).show();
                    }
                });
        // Same no-retry policy as the image upload.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0,
                -1,
                1f));
        rq.add(stringRequest);
    }

    /**
     * Resolves a content URI to a file path by reading the MediaStore DATA column of the first
     * row. Returns "" when there is no content resolver or when the query yields no cursor.
     */
    public String getRealPathFromUri(Uri contentUri) {
        String path = "";
        if (getContentResolver() != null) {
            Cursor cursor = getContentResolver().query(contentUri, null, null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();
                int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                path = cursor.getString(idx);
                cursor.close();
            }
        }
        return path;
    }

    /**
     * Inserts the bitmap into the shared image store under the title "CamImage" and parses the
     * returned string as a URI. onActivityResult uses this to obtain a file path for a camera
     * thumbnail, which has no file of its own.
     */
    public Uri saveBitmapAsUri(Context context, Bitmap bitmap) {
        String bitmapPath;

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        bitmapPath =
                MediaStore.Images.Media.insertImage(
                        context.getContentResolver(),
                        bitmap,
                        "CamImage",
                        null);
        return Uri.parse(bitmapPath);
    }

    /**
     * Produces the quality-80 JPEG bytes used for the multipart upload part.
     */
    public byte[] bitmapToJpegBytes(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
        byte[] image = stream.toByteArray();
        return image;
    }

    /**
     * Returns the bitmap as a quality-100 JPEG, Base64-encoded without line breaks.
     */
    public String bitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        String encodedString = Base64.encodeToString(byteArray, Base64.NO_WRAP);
        return encodedString;
    }

    /**
     * Builds a fresh sheet view on each call and attaches it to the single imagePickerSheet, so
     * the click listeners belong to the newest rows. The add-to-post row is hidden while the sheet
     * shows. The dismiss listener restores it, and that listener also runs when onActivityResult
     * dismisses the sheet after a pick.
     */
    public void showImagePickerSheet() {
        View bottomSheetView = getLayoutInflater().inflate(R.layout.add_post_bottomsheet, null);
        pickFromCameraLayout = bottomSheetView.findViewById(R.id.ll_pick_from_camera);
        pickFromGalleryLayout = bottomSheetView.findViewById(R.id.ll_pick_from_gallery);

        imagePickerSheet.setContentView(bottomSheetView);

        imagePickerSheet.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                addToPostLayout.setVisibility(View.VISIBLE);
            }
        });
        pickFromCameraLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // Request code 0 is handled as a camera result in onActivityResult.
                startActivityForResult(takePictureIntent, 0);
            }
        });

        pickFromGalleryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent pickPhotoIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                // Request code 1 is handled as a gallery pick in onActivityResult.
                startActivityForResult(pickPhotoIntent, 1);
            }
        });

        imagePickerSheet.show();
        addToPostLayout.setVisibility(View.GONE);
    }

    /**
     * Any result except a cancel is processed, and each case checks for RESULT_OK again. Both
     * cases show the image preview, move the typed text into the caption field, enable the post
     * action and record the image's file path under "pic_path" for the upload.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("Photo Request", "Reached here");
        if (resultCode != Activity.RESULT_CANCELED) {
            mypref = getSharedPreferences("mypref", Context.MODE_PRIVATE);
            prefsEditor = mypref.edit();

            switch (requestCode) {
                case 0:
                    if (resultCode == RESULT_OK && data != null) {
                        // Without an output URI the camera returns a small thumbnail in the "data"
                        // extra, and that bitmap becomes the preview.
                        Bitmap photo = (Bitmap) data.getExtras().get("data");
                        postTextInput.setVisibility(View.GONE);
                        addPicView.setVisibility(View.GONE);
                        closeImageButton.setVisibility(View.VISIBLE);
                        imagesAvailableLayout.setVisibility(View.VISIBLE);

                        postImageView.setImageBitmap(photo);
                        String captionText = postTextInput.getText().toString();
                        postImageCaption.setText(captionText);

                        // An image alone is enough to post, so the action is enabled even when the
                        // caption set above is empty.
                        MenuItem postItem = menu.findItem(R.id.id_action_create_post);
                        postItem.setEnabled(true);
                        postItem.getIcon().setAlpha(255);

                        // The thumbnail has no file, so it is saved to the image store first and
                        // its path looked up, because the upload reads the image from a path.
                        Uri picUri = saveBitmapAsUri(getApplicationContext(), photo);
                        String pic_path = getRealPathFromUri(picUri);

                        Log.d("Cam Image", String.valueOf(pic_path));
                        prefsEditor.putString("pic_path", pic_path);
                        // commit writes synchronously, so the path is stored before the user can
                        // press post.
                        prefsEditor.commit();

                        imagePickerSheet.dismiss();
                        break;
                    }
                case 1:
                    if (resultCode == RESULT_OK) {
                        if (data != null) {
                            Uri photoUri = data.getData();
                            // Only the DATA column is requested. Its value is the file path that
                            // the preview decodes here and the upload decodes again.
                            String[] filePath = {MediaStore.Images.Media.DATA};
                            if (photoUri != null) {
                                Cursor cursor = getContentResolver().query(photoUri, filePath, null, null, null);
                                if (cursor != null) {
                                    cursor.moveToFirst();
                                    final int columnIndex = cursor.getColumnIndex(filePath[0]);
                                    String picturePath = cursor.getString(columnIndex);

                                    postTextInput.setVisibility(View.GONE);
                                    addPicView.setVisibility(View.GONE);
                                    closeImageButton.setVisibility(View.VISIBLE);
                                    imagesAvailableLayout.setVisibility(View.VISIBLE);

                                    String captionText = postTextInput.getText().toString();
                                    postImageCaption.setText(captionText);

                                    MenuItem postItem = menu.findItem(R.id.id_action_create_post);
                                    postItem.setEnabled(true);
                                    postItem.getIcon().setAlpha(255);

                                    prefsEditor.putString("pic_path", picturePath);
                                    prefsEditor.commit();


                                    postImageView.setImageBitmap((BitmapFactory.decodeFile(picturePath)));
                                    cursor.close();

                                    imagePickerSheet.dismiss();
                                }
                            }
                        }

                        break;
                    }
            }

        }
    }

    /**
     * Binds the views and creates the progress dialog labelled "Posting" and the one
     * BottomSheetDialog that showImagePickerSheet reuses. It then attaches the watchers and click
     * handlers. The post action itself is disabled later, in onCreateOptionsMenu.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_post);

        findViewById(R.id.create_post_rootview);
        toolbar = findViewById(R.id.toolbar_create_post);
        postTextInput = findViewById(R.id.et_create_post);
        userNameView = findViewById(R.id.tv_user);
        postToCard = findViewById(R.id.mcv_post_to);
        addToPostLayout = findViewById(R.id.ll_add_to_post);
        audienceView = findViewById(R.id.tv_choose_audience);
        audienceIcon = findViewById(R.id.iv_audience_icon);
        imagesAvailableLayout = findViewById(R.id.ll_images_available);
        postImageView = findViewById(R.id.iv_post_image);
        closeImageButton = findViewById(R.id.iv_close_image_preview);
        addPicView = findViewById(R.id.iv_add_pic);
        postImageCaption = findViewById(R.id.et_create_post_with_image);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setTitle("Create");
        setSupportActionBar(toolbar);

        ACProgressFlower.Builder builder = new ACProgressFlower.Builder(CreatePostActivity.this);
        builder.direction(100);
        builder.themeColor(Color.WHITE);
        builder.text("Posting");
        builder.textColor(Color.WHITE);
        builder.fadeColor(Color.TRANSPARENT);
        progressDialog = builder.build();
        imagePickerSheet = new BottomSheetDialog(this);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        // Caption watcher: an empty caption disables the action and dims it to alpha 130, and any
        // text enables it at full alpha 255.
        postImageCaption.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Reads the field again by id, so the check uses its full current text rather than
                // only the changed range.
                String postingWithImage = ((EditText) findViewById(R.id.et_create_post_with_image)).getText().toString();
                MenuItem postItem = menu.findItem(R.id.id_action_create_post);
                Log.d("Posting with image", postingWithImage);
                if ( (postingWithImage.contentEquals("")) ) {
                    postItem.setEnabled(false);
                    postItem.getIcon().setAlpha(130);
                } else {
                    postItem.setEnabled(true);
                    postItem.getIcon().setAlpha(255);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // Applies the same enable and dim rule to the text-only field.
        postTextInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                String postingText = ((EditText) findViewById(R.id.et_create_post)).getText().toString();
                try {
                    MenuItem postItem = menu.findItem(R.id.id_action_create_post);
                    Log.d("Posting", postingText);
                    if (postingText.contentEquals("")) {
                        postItem.setEnabled(false);
                        postItem.getIcon().setAlpha(130);
                    } else {
                        postItem.setEnabled(true);
                        postItem.getIcon().setAlpha(255);
                    }
                } catch (NullPointerException ne) {
                    ne.printStackTrace();
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // The name and email are read here only for display; onOptionsItemSelected reads them
        // again when posting.
        loginPrefs = getApplicationContext().getSharedPreferences("login", Context.MODE_PRIVATE);
        final String userName = loginPrefs.getString("userName", null);
        final String email = loginPrefs.getString("userEmail", null);
        userNameView.setText(userName);

        mypref = getSharedPreferences("mypref", Context.MODE_PRIVATE);
        // PostAudience writes "Public" or "Friends". A value containing "Public" gets the earth
        // drawable and any other value gets the other one; with no value, the layout's default
        // stays.
        String newAudience = mypref.getString("pref_audience", null);
        if (newAudience != null) {
            if (newAudience.contains("Public")) {
                audienceView.setText(newAudience);
                audienceIcon.setImageResource(R.drawable.earth);
            } else {
                audienceView.setText(newAudience);
                audienceIcon.setImageResource(R.drawable.blue_social);
            }
        }

        // PostAudience is opened with startActivity, and its choice reaches this screen through
        // the preferences, which onPostResume reads again.
        postToCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent audienceIntent = new Intent(getApplicationContext(), PostAudience.class);
                startActivity(audienceIntent);
            }
        });

        addToPostLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showImagePickerSheet();
            }
        });


        // Removing the drawable makes onOptionsItemSelected send a text-only post; the stored
        // "pic_path" is left unchanged.
        closeImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                postImageView.setImageDrawable(null);
                imagesAvailableLayout.setVisibility(View.GONE);
                postTextInput.setVisibility(View.VISIBLE);
            }
        });

        addPicView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showImagePickerSheet();
            }
        });
    }

    /**
     * Stores the menu for later toggling and starts the post action disabled and dimmed (alpha 130
     * of 255) until there is text or an image.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu m) {
        menu = m;
        getMenuInflater().inflate(R.menu.menu_create_post, menu);
        MenuItem postItem = menu.findItem(R.id.id_action_create_post);
        postItem.setEnabled(false);
        postItem.getIcon().setAlpha(130);
        return true;
    }


    /**
     * Every menu selection reads the fields and preferences, but only the post action submits.
     * Other items, such as home, go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Line breaks become HTML breaks before sending, so "Hi\nall" becomes "Hi<br />all".
        String postText = postTextInput.getText().toString().replaceAll("\\n", "<br />");
        String postImageWithText = postImageCaption.getText().toString().replaceAll("\\n", "<br />");

        loginPrefs = getApplicationContext().getSharedPreferences("login", Context.MODE_PRIVATE);
        mypref = getSharedPreferences("mypref", Context.MODE_PRIVATE);

        // The audience defaults to "Public" when PostAudience has never stored a value.
        String audience = mypref.getString("pref_audience", "Public");
        String pic_path = mypref.getString("pic_path", null);

        String userName = loginPrefs.getString("userName", null);
        String email = loginPrefs.getString("userEmail", null);
        Log.d("my_post", postText);
        switch (item.getItemId()) {
            case R.id.id_action_create_post:
                // A preview drawable means an image post, but its pixels are not sent; only the
                // file at pic_path is uploaded.
                if (postImageView.getDrawable() != null) {
                    Drawable drawable = postImageView.getDrawable();
                    Bitmap postImageBitmap = ((BitmapDrawable) drawable).getBitmap();
                    String encodedString = bitmapToBase64(postImageBitmap);

                    Log.d("Pic_path", String.valueOf(pic_path));
                    // An empty caption is passed as null, which the query string carries as
                    // "null".
                    if (postImageWithText.contentEquals("")) {
                        submitPostWithImage(null, email, userName, pic_path, audience);
                    } else {
                        submitPostWithImage(postImageWithText, email, userName, pic_path, audience);
                    }
                } else {
                    submitTextPost(postText, email, userName, audience);
                }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs after returning from PostAudience, so the audience label and icon show the latest saved
     * choice.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        mypref = getSharedPreferences("mypref", Context.MODE_PRIVATE);
        String newAudience = mypref.getString("pref_audience", null);
        if (newAudience != null) {
            if (newAudience.contains("Public")) {
                audienceView.setText(newAudience);
                audienceIcon.setImageResource(R.drawable.earth);
            } else {
                audienceView.setText(newAudience);
                audienceIcon.setImageResource(R.drawable.blue_social);
            }
        }
    }
}
