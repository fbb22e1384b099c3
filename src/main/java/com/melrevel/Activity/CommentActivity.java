/*
 * Works on the book BookDetailActivity shares through the static ApiUrls.bookList. onCreate reads
 * element 0 of that list at once, so the list must already be filled when this screen opens. A
 * send checks the login flag, then non-empty text, then the network, and only then calls
 * postComment. postComment does a GET to commentUrl and reads the EBOOK_APP rows. On success it
 * puts the new comment at the front of element 0's comments and refreshes both this list and the
 * detail screen's comment count.
 */
package com.melrevel.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.melrevel.R;
import com.melrevel.Util.ApiUrls;
import com.melrevel.Util.BookDownloadUtils;

import cz.msebera.android.httpclient.Header;

import app.adapter.CommentAdapter;
import app.model.Comment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All comments of the book BookDetailActivity shows (extra bookId; its details are element 0 of
 * ApiUrls.bookList), and a box to add one through commentUrl. A guest is sent to sign in first, as
 * on the detail screen.
 */
public class CommentActivity extends AppCompatActivity {

    public Toolbar toolbar;
    private EditText commentInput;
    private CommentAdapter commentAdapter;
    /**
     * Gives access to the login preferences and their key names for the checks in the send
     * handler.
     */
    private BookDownloadUtils userSession;
    String bookId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment);
        BookDownloadUtils.setRtlLayout(getWindow(), this);
        userSession = new BookDownloadUtils(this);

        // Used only to build the comment request and the new Comment added on success.
        bookId = getIntent().getStringExtra("bookId");

        toolbar = findViewById(R.id.toolbar_comment);
        // Element 0 must exist; with an empty bookList this get throws IndexOutOfBoundsException.
        toolbar.setTitle(ApiUrls.bookList.get(0).getTitle());
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        RecyclerView commentList = findViewById(R.id.recyclerView_comment);
        commentList.setLayoutManager(new LinearLayoutManager(this));
        // The adapter gets the whole bookList, so comments added to element 0 show after
        // notifyDataSetChanged.
        commentAdapter = new CommentAdapter(this, ApiUrls.bookList);
        commentList.setAdapter(commentAdapter);

        commentInput = findViewById(R.id.editText_comment);
        Button sendButton = findViewById(R.id.button_comment);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A missing login flag counts as false, so guests take the sign-in path and their
                // typed text stays in the box.
                if (userSession.loginPrefs.getBoolean(userSession.loginPrefKey, false)) {
                    String commentText = commentInput.getText().toString();
                    // Only a zero-length text is refused; whitespace alone passes and is sent.
                    if (commentText.isEmpty()) {
                        commentInput.requestFocus();
                        commentInput.setError(getResources().getString(R.string.please_enter_comment));
                    } else if (BookDownloadUtils.isNetworkAvailable(CommentActivity.this)) {
                        // The box is cleared before the request, with the text kept in
                        // commentText; if the request fails, the box stays empty.
                        commentInput.getText().clear();
                        postComment(userSession.loginPrefs.getString(userSession.userNameKey, null), commentText);
                    } else {
                        Toast.makeText(CommentActivity.this, getResources().getString(R.string.internet_connection), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    BookDownloadUtils.loginFromApp = true;
                    startActivity(new Intent(CommentActivity.this, LoginActivity.class));
                }
            }
        });
    }

    public void postComment(final String userName, final String commentText) {
        // Values are appended as they are, e.g. bookId "5", user "reader" and text "hi" give
        // commentUrl + "5&user_name=reader&comment_text=hi".
        String url = ApiUrls.commentUrl + bookId + "&user_name=" + userName + "&comment_text=" + commentText;
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(url, null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Log.d("Response", new String(responseBody));
                try {
                    JSONArray jsonArray = new JSONObject(new String(responseBody)).getJSONArray("EBOOK_APP");
                    for (int j = 0; j < jsonArray.length(); j++) {
                        JSONObject row = jsonArray.getJSONObject(j);
                        // Each row's msg is shown, whether the post succeeded or not.
                        Toast.makeText(CommentActivity.this, row.getString("msg"), Toast.LENGTH_SHORT).show();
                        // Only the exact string "1" counts as success; the new comment goes first
                        // and is dated with the Today string.
                        if (row.getString("success").equals("1")) {
                            // The detail screen shows the same list and its count on commentsButton.
                            ApiUrls.bookList.get(0).getComments().add(0, new Comment(bookId, userName, commentText, getResources().getString(R.string.Today)));
                            // Redraws this screen's list with the comment just inserted.
                            commentAdapter.notifyDataSetChanged();
                            // The button is static and may be null when the detail screen has not
                            // set it; when set, a list of 4 comments shows the label followed by "
                            // (4)".
                            if (BookDetailActivity.commentsButton != null) {
                                BookDetailActivity.commentsButton.setText(getResources().getString(R.string.button_view_all_scd) + " (" + ApiUrls.bookList.get(0).getComments().size() + ")");
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable throwable) {
                // On failure nothing is added to the list and the cleared text is not restored.
                Toast.makeText(CommentActivity.this, getResources().getString(R.string.unexpected_network_error), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow acts the same as the back button.
        onBackPressed();
        return true;
    }
}
