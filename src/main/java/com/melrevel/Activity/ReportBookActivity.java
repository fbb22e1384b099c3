/*
 * Shows one book passed in through intent extras and lets the user send a text report about it to
 * the server. onCreate reads the book id, name, author and cover URL, fills the header views and
 * wires the submit button. The button checks that the comment is non-empty and that the network is
 * up, clears the field, reads the stored profile id and calls sendReport. sendReport builds a GET
 * URL, sends it without blocking and reads the JSON reply: a success row closes the screen, and a
 * failed request puts the comment back. bookId is shared state, set in onCreate and read by
 * sendReport, so reports are sent only after onCreate has run.
 */
package com.melrevel.Activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.makeramen.roundedimageview.RoundedImageView;
import com.melrevel.R;
import com.melrevel.Util.ApiUrls;
import com.melrevel.Util.BookDownloadUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportBookActivity extends AppCompatActivity {

    /**
     * Copied from the launching intent in onCreate; each is null when its extra is absent.
     */
    String bookId, bookName, bookAuthor, bookImage;
    RoundedImageView coverImage;
    TextView titleView, authorView, textTitle;
    /**
     * Holds the login preferences from which the click handler reads the profile id sent as the
     * reporter.
     */
    private BookDownloadUtils helper;

    EditText commentInput;
    Button submitButton;

    public Toolbar toolbar;

    public void sendReport(String reporterId, String issue) {
        // The reporter id, book id and issue text are appended in that order as query parameters,
        // each URI-encoded, so "&", "#" or "%" in the issue stays in its value. A null reporter id
        // is written as the text "null".
        final String reportUrl = ApiUrls.reportBookUrl
                + Uri.encode(reporterId)
                + "&email==&report_book_id="
                + Uri.encode(bookId)
                + "&report="
                + Uri.encode(issue);

        //we want to establish a connection and retrieve data from the server
        AsyncHttpClient client = new AsyncHttpClient();
        // The values are encoded above; the client's own pass would decode them again.
        client.setURLEncodingEnabled(false);
        client.get(reportUrl, null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The body bytes are decoded with the platform default charset.
                String response = new String(responseBody);

                Log.d("Response", new String(responseBody));

                JSONObject jObject;
                try {
                    jObject = new JSONObject(response);

                    // The reply must be an object holding an EBOOK_APP array whose rows each carry
                    // msg and success. A missing key throws JSONException, which is only printed,
                    // so the screen stays open with no message.
                    JSONArray jsonArray = jObject.getJSONArray("EBOOK_APP");

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject row = jsonArray.getJSONObject(i);

                        String msg = row.getString("msg");
                        String success = row.getString("success");

                        // Only the text "1" shows the message and leaves the screen; any other
                        // value is passed over without feedback, and rows are checked in array
                        // order.
                        if (success.equals("1")) {
                            Toast.makeText(ReportBookActivity.this, msg, Toast.LENGTH_SHORT).show();

                            // COMPLETE ACTIVITY
                            onBackPressed();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // The report did not go: the comment comes back into the field to send again.
                commentInput.setText(issue);
                Toast.makeText(ReportBookActivity.this, getResources().getString(R.string.unexpected_network_error), Toast.LENGTH_SHORT).show();
            }
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_book);

        // Portrait is locked, so turning the device does not switch this screen to landscape.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        BookDownloadUtils.setupWindow(this.getWindow(), ReportBookActivity.this);

        toolbar = findViewById(R.id.toolbar_profile);
        toolbar.setTitle(getResources().getString(R.string.report_book_toolbar_title));
        setSupportActionBar(toolbar);
        // Guarded because getSupportActionBar returns null when no action bar is installed.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // Must exist before a click, since the submit handler reads loginPrefs through it.
        helper = new BookDownloadUtils(this);

        // retrieve the book data from the parameters
        Intent intent = getIntent();
        bookId = intent.getStringExtra("BookId");
        bookName = intent.getStringExtra("BookName");
        bookAuthor = intent.getStringExtra("BookAuthor");
        bookImage = intent.getStringExtra("BookImage");

        titleView = findViewById(R.id.textView_title_latest_gridview_adapter);
        authorView = findViewById(R.id.textView_author_latest_gridview_adapter);
        coverImage = findViewById(R.id.imageView_latest_gridview_adapter);

        commentInput = findViewById(R.id.editIssue);
        submitButton = findViewById(R.id.btn_submit);
        textTitle = findViewById(R.id.text_title);

        // asociate font with text views.
        titleView.setTypeface(BookDownloadUtils.appTypeface);
        textTitle.setTypeface(BookDownloadUtils.appTypeface);
        submitButton.setTypeface(BookDownloadUtils.appTypeface);

        // The placeholder shows until Picasso has loaded the cover into coverImage.
        RequestCreator creator = Picasso.get().load(bookImage);
        creator.placeholder(R.drawable.placeholder_portable);
        creator.into(coverImage);

        // With no BookAuthor extra the label ends in the word null, because string concatenation
        // prints a null reference that way.
        authorView.setText(getString(R.string.author_by) + " " + bookAuthor);
        titleView.setText(bookName);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears any earlier error so it does not stay once text has been entered.
                commentInput.setError(null);
                String comment = commentInput.getText().toString();

                // Only a zero-length string is rejected; a comment of spaces alone is sent.
                if (comment.isEmpty()) {
                    //Set focus on promptField EditText
                    commentInput.requestFocus();
                    commentInput.setError(getResources().getString(R.string.please_enter_comment));
                } else {

                // The field is emptied before the request starts; onFailure writes the text back,
                // so the user can submit it again.
                if(BookDownloadUtils.isNetworkAvailable(ReportBookActivity.this)) {
                            commentInput.clearFocus();
                            commentInput.getText().clear();

                            // Null when no profile id has been saved under profileIdKey.
                            String profileId = helper.loginPrefs.getString(helper.profileIdKey, null);

                            sendReport(profileId, comment);
                        }else{
                    Toast.makeText(ReportBookActivity.this, getResources().getString(R.string.internet_connection), Toast.LENGTH_SHORT).show();
                }
            }
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow behaves like Back; returning true marks the event handled.
        onBackPressed();
        return true;
    }
}
