/*
 * Fetches the books whose category search matches the text of the "search" extra and shows them as
 * a list or as a three-column grid. loadBooks sends the request and, on success, refills the
 * static bookList. showBooks then puts a fresh adapter for the current mode over that list and
 * updates the item count. The two view buttons switch listMode and the layout manager together and
 * call showBooks again, so a mode change never needs a new request.
 */
package com.melrevel.Activity;

import android.net.Uri;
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

import app.adapter.LatestBookAdapter2;
import app.adapter.LatestGridAdapter2;
import app.model.Book2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The books matching the query of the search box (extra search), as a list or a grid: the category
 * search over every category. A book opens BookDetailActivity with type "search" and its position
 * in bookList, which BookDetailActivity reads.
 */
public class SearchActivity extends AppCompatActivity {

    public Toolbar toolbar;
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private ImageView gridViewButton, listViewButton;
    private TextView itemCountView;
    /**
     * True selects the LatestBookAdapter2 rows and false selects the LatestGridAdapter2 cells;
     * each button changes this flag together with the matching layout manager.
     */
    private boolean listMode = true;
    /**
     * Static, so one list is shared by every instance of this screen and by the screen that reads
     * a book back by its position; onResume points it at this instance's own list.
     */
    public static List<Book2> bookList = new ArrayList<>();
    /**
     * This screen's own storage: once onResume has pointed bookList here, the response handler's
     * clear and add calls fill this list.
     */
    private final List<Book2> books = new ArrayList<>();
    String searchText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        BookDownloadUtils.setRtlLayout(getWindow(), this);

        searchText = getIntent().getStringExtra("search");

        toolbar = findViewById(R.id.toolbar_search_books);
        toolbar.setTitle(getString(R.string.search_title) + ": " + searchText);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        gridViewButton = findViewById(R.id.imageView_gridView_search_books);
        listViewButton = findViewById(R.id.imageView_listView_search_books);
        final SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.swipeRefresh_search_books);
        progressBar = findViewById(R.id.progressBar_search_books);
        recyclerView = findViewById(R.id.recyclerView_search_books);
        itemCountView = findViewById(R.id.textView_number_ofItem_search_books);

        recyclerView.setHasFixedSize(true);
        // Starts in list layout to match the initial listMode of true.
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        swipeRefreshLayout.setColorSchemeResources(R.color.toolbar);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadBooks();
                // The swipe spinner is dropped at once because loadBooks shows progressBar itself;
                // the request is still running when this line executes.
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        gridViewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listMode = false;
                gridViewButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_grid2));
                listViewButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_list1));
                // Three books per row in grid mode.
                recyclerView.setLayoutManager(new GridLayoutManager(SearchActivity.this, 3));
                showBooks();
            }
        });

        listViewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listMode = true;
                gridViewButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_grid1));
                listViewButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_list2));
                recyclerView.setLayoutManager(new LinearLayoutManager(SearchActivity.this));
                showBooks();
            }
        });

        loadBooks();
    }

    /**
     * Sets a new adapter on every call instead of notifying the old one, so it also suits a layout
     * switch. With 12 books, the count reads "12 " followed by the localized item label.
     */
    public void showBooks() {
        if (listMode) {
            recyclerView.setAdapter(new LatestBookAdapter2(this, bookList, "search"));
        } else {
            recyclerView.setAdapter(new LatestGridAdapter2(this, bookList, "search"));
        }
        itemCountView.setText(bookList.size() + " " + getResources().getString(R.string.iteam));
        itemCountView.setTypeface(BookDownloadUtils.bookTypeface);
    }

    public void loadBooks() {
        // When offline, only a toast appears: the list, the adapter and the progress bar stay as
        // they were.
        if (!BookDownloadUtils.isNetworkAvailable(this)) {
            Toast.makeText(this, getResources().getString(R.string.internet_connection), Toast.LENGTH_SHORT).show();
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        // Uri.encode percent-encodes the query, so "war and peace" is sent as "war%20and%20peace".
        String url = ApiUrls.CATEGORY_SEARCH_URL + "&search_cat_text=" + Uri.encode(searchText);
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(url, null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Log.d("Response for search", new String(responseBody));
                progressBar.setVisibility(View.GONE);
                // The list is cleared only on a successful reply; a failed request leaves the
                // previous results in place.
                bookList.clear();
                try {
                    // The reply must be an object holding the array EBOOK_APP. A missing key in
                    // any element throws JSONException, which ends the loop, and the books added
                    // before it stay in the list.
                    JSONArray results = new JSONObject(new String(responseBody)).getJSONArray("EBOOK_APP");
                    for (int i = 0; i < results.length(); i++) {
                        JSONObject bookObject = results.getJSONObject(i);
                        // The cover and background values are paths that get prefixed with
                        // IMAGE_BASE_URL; every other field is stored as the string the server
                        // sent.
                        bookList.add(new Book2(bookObject.getString("id"), bookObject.getString("cat_id"), bookObject.getString("book_title"),
                                bookObject.getString("book_description"), ApiUrls.IMAGE_BASE_URL + bookObject.getString("book_cover_img"),
                                ApiUrls.IMAGE_BASE_URL + bookObject.getString("book_bg_img"), bookObject.getString("book_file_type"),
                                bookObject.getString("total_rate"), bookObject.getString("rate_avg"), bookObject.getString("book_views"),
                                bookObject.getString("author_id"), bookObject.getString("author_name"), bookObject.getString("category_name")));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs after a parse error too, so the screen and the count show however many
                // books were read.
                showBooks();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // On failure only the progress bar is hidden; the list and the adapter are not
                // touched.
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Points the shared list back at this screen's own list whenever the screen returns,
        // whatever it referred to while away.
        bookList = books;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        // Returns true for every item, so all menu selections count as handled here.
        return true;
    }
}
