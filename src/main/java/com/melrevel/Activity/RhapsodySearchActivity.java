/*
 * Searches articles through a fixed backend URL and lists the matches. onCreate binds the views
 * and, when the launching intent carries a non-empty search_title, fills the box and searches at
 * once; the search button later searches for whatever the box holds. search sends a Volley GET
 * with the query URI-encoded, and showResults parses the reply into BlogPost objects, hands any it
 * finds to a DynamicSearchAdapter and shows the count. Request and JSON errors are only logged,
 * and the progress bar shown at the start of a search is hidden only when results arrive.
 */
package com.melrevel.Activity;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.melrevel.R;

import app.adapter.DynamicSearchAdapter;
import app.model.BlogPost;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RhapsodySearchActivity extends AppCompatActivity {

    public Toolbar toolbar;
    private RecyclerView resultsList;
    TextView resultsText;

    ProgressBar progressBar;

    EditText searchInput;
    Button searchButton;

    /**
     * posts is the fresh list made by search for this one request. A missing key in any item
     * throws JSONException, which is logged and leaves the earlier list, count and progress bar as
     * they were.
     */
    private void showResults(List posts, JSONObject response) {
        try {
            // The response is rebuilt from its string form; the new object has the same contents.
            JSONObject json = new JSONObject(response.toString());
            JSONArray viewItems = json.getJSONArray("result");
            for (int index = 0; index < viewItems.length(); index++) {
                JSONObject item = viewItems.getJSONObject(index);


                BlogPost post = new BlogPost();
                post.postId = item.getString("id");
                post.title = item.getString("title");
                post.brief = item.getString("excerpt");
                // brief and summary both take the excerpt.
                post.summary = item.getString("excerpt");
                post.imageUrl = item.getString("image");
                post.displayDate = item.getString("pdate");
                post.date = item.getString("fulldate");
                post.openingScripture = item.getString("opening_scripture");

                posts.add(post);
            }

            // The progress bar is hidden only in this branch; an empty result keeps it showing
            // along with the old list and count.
            if (!posts.isEmpty()) {

                progressBar.setVisibility(View.GONE);

                // A new layout manager and adapter are set on each search, replacing the earlier
                // results.
                RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(RhapsodySearchActivity.this);
                resultsList.setLayoutManager(layoutManager);
                DynamicSearchAdapter adapter = new DynamicSearchAdapter(RhapsodySearchActivity.this, posts);
                resultsList.setAdapter(adapter);

                resultsList.getAdapter().getItemCount();

                Log.d("query", String.valueOf(resultsList.getAdapter().getItemCount()));

                // For example, three items give the text "3 Morning Light Articles found".
                resultsText.setText(String.valueOf(resultsList.getAdapter().getItemCount()) + " Morning Light Articles found");

            } else {
                Log.d("query", "query data is empty");
            }
        } catch (JSONException e) {
            Log.d("JERROR", e.toString());
        }
    }

    private void onSearchClick(View view) {
        search(searchInput.getText().toString());
    }

    public void search(String searchQuery) {
        // Filled by showResults once this request's response arrives.
        final List results = new ArrayList<>();
        // A new request queue is created on every search.
        RequestQueue requestQueue = Volley.newRequestQueue(getApplicationContext());
        // Uri.encode turns spaces into %20, so "grace and peace" is sent as
        // query=grace%20and%20peace.
        String query = "https://backend.books.example/search_engine/?query=" + Uri.encode(searchQuery);

        Log.d("query", query);
        progressBar.setVisibility(View.VISIBLE);

        Request<JSONObject> request = new JsonObjectRequest(Request.Method.GET, query, null,
                response -> showResults(results, response), error -> Log.d("DYNA LOG", error.toString()));

        // Each attempt times out after 10000 ms, with Volley's default retry count and backoff
        // multiplier.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rhapsody_search);

        // setup toolbar
        toolbar = findViewById(R.id.toolbar_search);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setTitle(getResources().getString(R.string.rhapsody_search));

        progressBar = findViewById(R.id.progresbar_search);

        searchInput = findViewById(R.id.edt_search);
        searchButton = findViewById(R.id.btn_search_article);
        resultsText = findViewById(R.id.txt_results);

        Bundle bundle = getIntent().getExtras();
        String title = bundle.getString("search_title");

        // The box shows the title in lower case, while the search runs on the title as given.
        if (!title.isEmpty()) {
            searchInput.setText(title.toLowerCase());
            search(title);
        }

        // The click handler searches for the box's current text, not the launch title.
        searchButton.setOnClickListener(this::onSearchClick);
        // Bound after the first search is queued; showResults reads it only when the response
        // arrives later on the main thread.
        resultsList = findViewById(R.id.query_content);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow behaves like Back; returning true marks the event handled.
        onBackPressed();
        return true;
    }
}
