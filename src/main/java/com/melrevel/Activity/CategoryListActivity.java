/*
 * Reads the category id and type from the intent, then loadBooks fetches the category search,
 * parses its EBOOK_APP array into bookList and calls showBooks. The grid and list buttons flip
 * listMode, swap the layout manager and icons, and call showBooks again without fetching.
 * showBooks builds a fresh adapter over the same bookList each time, so bookList and listMode are
 * the state shared by all these paths.
 */
package com.melrevel.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.melrevel.R;
import com.melrevel.Util.ApiUrls;
import com.melrevel.Util.BookDownloadUtils;

import cz.msebera.android.httpclient.Header;

import app.adapter.LatestGridAdapter;
import app.adapter.LatestListAdapter;
import app.model.Book2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The books of one category (extras toolbarTitle, id, type), as a list or a grid. The category
 * search with no text answers every book of the category. A book opens BookDetailActivity with the
 * type this screen was given.
 */
public class CategoryListActivity extends AppCompatActivity {

    public Toolbar toolbar;
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private ImageView gridViewButton, listViewButton;
    private TextView itemCountView;
    /**
     * Starts true to match the LinearLayoutManager set in onCreate; showBooks picks the adapter
     * from it.
     */
    private boolean listMode = true;
    /**
     * Shared by every adapter showBooks creates; each successful load clears and refills it in
     * place.
     */
    private final List<Book2> bookList = new ArrayList<>();
    /**
     * Taken from the "id" and "type" extras; the type is handed to each adapter unchanged.
     */
    String categoryId, type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category_list);
        BookDownloadUtils.setRtlLayout(getWindow(), this);

        Intent intent = getIntent();
        categoryId = intent.getStringExtra("id");
        type = intent.getStringExtra("type");

        toolbar = findViewById(R.id.toolbar_category_list);
        toolbar.setTitle(intent.getStringExtra("toolbarTitle"));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        gridViewButton = findViewById(R.id.imageView_gridView_category_list);
        listViewButton = findViewById(R.id.imageView_listView_category_list);
        final SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.swipeRefresh_category_list);
        progressBar = findViewById(R.id.progressBar_category_list);
        recyclerView = findViewById(R.id.recyclerView_category_list);
        itemCountView = findViewById(R.id.textView_number_ofItem_category_list);

        // Tells RecyclerView that adapter changes do not alter its own size, so it can skip
        // relayout of the container.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        swipeRefreshLayout.setColorSchemeResources(R.color.toolbar);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // loadBooks is asynchronous, so the swipe spinner is stopped at once and
                // progressBar shows the load instead; offline, loadBooks only shows a toast and
                // keeps the current list.
                loadBooks();
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        gridViewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listMode = false;
                gridViewButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_grid2));
                listViewButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_list1));
                // Three columns per row; a new layout manager is made on each tap.
                recyclerView.setLayoutManager(new GridLayoutManager(CategoryListActivity.this, 3));
                // Rebuilds the adapter so the grid item layout is used; the books are not fetched
                // again.
                showBooks();
            }
        });

        listViewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listMode = true;
                gridViewButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_grid1));
                listViewButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_list2));
                // Back to one book per row.
                recyclerView.setLayoutManager(new LinearLayoutManager(CategoryListActivity.this));
                showBooks();
            }
        });

        // First load when the screen opens.
        loadBooks();
    }

    public void showBooks() {
        // A new adapter on every call, chosen by listMode, always over the same bookList.
        if (listMode) {
            recyclerView.setAdapter(new LatestListAdapter(this, bookList, type));
        } else {
            recyclerView.setAdapter(new LatestGridAdapter(this, bookList, type));
        }
        // The count is the list size followed by the iteam string, e.g. 12 books give "12 " plus
        // that string.
        itemCountView.setText(bookList.size() + " " + getResources().getString(R.string.iteam));
        itemCountView.setTypeface(BookDownloadUtils.bookTypeface);
    }

    public void loadBooks() {
        // Offline: a toast, no request, the progress bar stays hidden and the shown list is kept.
        if (!BookDownloadUtils.isNetworkAvailable(this)) {
            Toast.makeText(this, getResources().getString(R.string.internet_connection), Toast.LENGTH_SHORT).show();
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        // The category id followed by an empty search text, e.g. id "7" gives CATEGORY_SEARCH_URL
        // + "7&search_cat_text=".
        String url = ApiUrls.CATEGORY_SEARCH_URL + categoryId + "&search_cat_text=";
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(url, null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Log.d("Response category books", new String(responseBody));
                progressBar.setVisibility(View.GONE);
                // Cleared before parsing so a reload replaces the list instead of appending to it.
                bookList.clear();
                try {
                    JSONArray books = new JSONObject(new String(responseBody)).getJSONArray("EBOOK_APP");
                    for (int i = 0; i < books.length(); i++) {
                        JSONObject bookObject = books.getJSONObject(i);
                        // Cover and background names are prefixed with IMAGE_BASE_URL; getString
                        // throws JSONException on any missing key, which ends the loop there and
                        // keeps only the books parsed before it.
                        bookList.add(new Book2(bookObject.getString("id"), bookObject.getString("cat_id"), bookObject.getString("book_title"),
                                bookObject.getString("book_description"), ApiUrls.IMAGE_BASE_URL + bookObject.getString("book_cover_img"),
                                ApiUrls.IMAGE_BASE_URL + bookObject.getString("book_bg_img"), bookObject.getString("book_file_type"),
                                bookObject.getString("total_rate"), bookObject.getString("rate_avg"), bookObject.getString("book_views"),
                                bookObject.getString("author_id"), bookObject.getString("author_name"), bookObject.getString("category_name")));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs after a parse error too, so the count shows what was parsed, 0 if EBOOK_APP
                // is missing.
                showBooks();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // A failed request only hides the progress bar; the list, the adapter and the
                // count stay as they were, and no message is shown.
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow goes back; every item returns true, so no item reaches the superclass
        // handler.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }
}
