/*
 * Shows the books that a category search returns, using the search text and type id from the
 * launching intent, either as a list or as a three-column grid. onCreate sets up the toolbar,
 * swipe-to-refresh and the two layout toggle buttons, then starts a first load if a network is
 * available. Every load goes through loadSearchResults with the current mode. That method parses
 * the EBOOK_APP array into the static bookList, updates the item count text and attaches a new
 * adapter for the mode. Because bookList is static, it is shared beyond this instance and replaced
 * with a new list on each onCreate.
 */
package com.melrevel.Activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

public class CategorySearchActivity extends AppCompatActivity {

    public Toolbar toolbar;
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private LatestListAdapter listAdapter;
    private LatestGridAdapter gridAdapter;
    private ImageView gridViewButton, listViewButton;
    private TextView itemCountView;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * True means a linear list and false a three-column grid. It starts true to match the
     * LinearLayoutManager and the highlighted list icon set in onCreate.
     */
    private boolean listMode = true;
    /**
     * Public and static, so other classes can read it and it outlives the activity. onCreate
     * assigns a new empty list, and loadSearchResults then clears and refills that same instance
     * in place.
     */
    public static List<Book2> bookList;
    /**
     * Both values come from the intent extras "searchText" and "TypeId" and are read again on
     * every load, so they stay fixed for this activity's life.
     */
    String searchText,typeId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_folio);
        BookDownloadUtils.setRtlLayout(getWindow(), this);

        Intent intent = getIntent();
        searchText = intent.getStringExtra("searchText");
        typeId = intent.getStringExtra("TypeId");

        bookList = new ArrayList<>();

        toolbar = findViewById(R.id.toolbar_search);
        toolbar.setTitle(getString(R.string.search_title));
        setSupportActionBar(toolbar);

        // getSupportActionBar is backed by the toolbar only after setSupportActionBar above, so
        // these calls must come after it.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        gridViewButton = findViewById(R.id.imageView_gridView_search);
        listViewButton = findViewById(R.id.imageView_listView_search);

        swipeRefreshLayout = findViewById(R.id.swipeRefresh_search);
        progressBar = findViewById(R.id.progresbar_search);
        recyclerView = findViewById(R.id.recyclerView_search);
        itemCountView = findViewById(R.id.textView_number_ofItem_search);
        LinearLayout linearlayoutSearch = findViewById(R.id.linearLayout_main);

        // Marks the list icon as selected to match the initial list mode. The grid icon keeps the
        // drawable from the layout until a toggle runs.
        listViewButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_list2));

        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setFocusable(false);

        swipeRefreshLayout.setColorSchemeResources(R.color.toolbar);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (BookDownloadUtils.isNetworkAvailable(CategorySearchActivity.this)) {
                    loadSearchResults(listMode);
                } else {
                    Toast.makeText(CategorySearchActivity.this, getResources().getString(R.string.internet_connection), Toast.LENGTH_SHORT).show();
                }

                // The swipe indicator is turned off at once rather than when the request ends. The
                // progress bar shown by loadSearchResults tracks the actual load.
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        gridViewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The mode and layout manager change before the reload so that the new adapter
                // matches the grid. Without a network the grid manager is still applied, but the
                // previously attached adapter stays.
                listMode = false;

                gridViewButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_grid2));
                listViewButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_list1));
                // Three columns per row. The list toggle below reverses every step here.
                GridLayoutManager gridLayoutManager = new GridLayoutManager(CategorySearchActivity.this, 3);
                recyclerView.setLayoutManager(gridLayoutManager);
                recyclerView.setFocusable(false);

                if (BookDownloadUtils.isNetworkAvailable(CategorySearchActivity.this)) {

                    loadSearchResults(listMode);


                } else {
                    Toast.makeText(CategorySearchActivity.this, getResources().getString(R.string.internet_connection), Toast.LENGTH_SHORT).show();
                }

            }
        });

        listViewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                listMode = true;

                gridViewButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_grid1));
                listViewButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_list2));
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(CategorySearchActivity.this);
                recyclerView.setLayoutManager(linearLayoutManager);
                recyclerView.setFocusable(false);

                if (BookDownloadUtils.isNetworkAvailable(CategorySearchActivity.this)) {

                    loadSearchResults(listMode);


                } else {
                    Toast.makeText(CategorySearchActivity.this, getResources().getString(R.string.internet_connection), Toast.LENGTH_SHORT).show();
                }

            }
        });

        // The first load runs only when a network is available. Otherwise the screen stays empty
        // until a refresh or a toggle succeeds.
        if (BookDownloadUtils.isNetworkAvailable(CategorySearchActivity.this)) {
            loadSearchResults(listMode);
            listMode = true;
        } else {
            Toast.makeText(CategorySearchActivity.this, getResources().getString(R.string.internet_connection), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home item closes the screen, but true is returned for every item, so all menu
        // items count as handled.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }

    @Override
    protected void onResume() {

        // Only the adapter for the current mode is notified, so changes made to the shared
        // bookList while the activity was away get redrawn. Both adapters stay null until a load
        // succeeds.
        if (listMode) {
            if (listAdapter != null)
                listAdapter.notifyDataSetChanged();
        } else {
            if (gridAdapter != null)
                gridAdapter.notifyDataSetChanged();
        }
        super.onResume();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * The parameter shadows the field, so a reply is drawn in the mode that was current when the
     * request started, even if the user toggles before it arrives. Each call creates its own
     * AsyncHttpClient, so overlapping requests can finish in any order and the last reply wins.
     */
    public void loadSearchResults(final boolean listMode) {
        progressBar.setVisibility(View.VISIBLE);
        // typeId is appended raw, while searchText is percent-encoded. For example, type "3" with
        // text "war & peace" ends the URL with "3&search_cat_text=war%20%26%20peace".
        String url = ApiUrls.CATEGORY_SEARCH_URL + typeId + "&search_cat_text=" + Uri.encode(searchText);
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(url, null, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The body is decoded twice with the platform default charset, once for the log
                // and once for parsing.
                Log.d("Response for search: ", new String(responseBody));
                String response = new String(responseBody);
                JSONArray results;
                try {
                    JSONObject mainObj = new JSONObject(response);
                    // Malformed JSON or a missing EBOOK_APP key throws here, before the list is
                    // cleared, so the earlier results stay on screen.
                    results = mainObj.getJSONArray("EBOOK_APP");
                    // The static list is emptied when a reply arrives, so each load replaces the
                    // results rather than appending to them, and a failed request leaves them
                    // shown. Adapters from earlier loads share this same instance.
                    bookList.clear();

                    for (int i = 0; i < results.length(); i++) {
                        JSONObject bookObject = results.getJSONObject(i);

                        // getString throws if a key is missing. If that happens partway through,
                        // bookList keeps only the books added before that entry.
                        String bookId = bookObject.getString("id");
                        String categoryId = bookObject.getString("cat_id");
                        String bookName = bookObject.getString("book_title");
                        String bookDescription = bookObject.getString("book_description");
                        String bookCoverImage = bookObject.getString("book_cover_img");
                        String bookBgImage = bookObject.getString("book_bg_img");
                        String bookFileType = bookObject.getString("book_file_type");
                        String totalRate = bookObject.getString("total_rate");
                        String avgRate = bookObject.getString("rate_avg");
                        String bookViews = bookObject.getString("book_views");
                        String authorId = bookObject.getString("author_id");
                        String authorName = bookObject.getString("author_name");
                        String categoryName = bookObject.getString("category_name");

                        // Cover and background image names are turned into full URLs by prefixing
                        // IMAGE_BASE_URL. All other fields are passed through as strings.
                        Book2 book = new Book2(bookId, categoryId, bookName, bookDescription, ApiUrls.IMAGE_BASE_URL + bookCoverImage, ApiUrls.IMAGE_BASE_URL + bookBgImage, bookFileType, totalRate, avgRate, bookViews, authorId, authorName, categoryName);
                        bookList.add(book);
                    }

                    // For example, five parsed books give "5 " followed by the iteam string
                    // resource. An empty array gives a count of 0 and an empty adapter.
                    String itemText = bookList.size() + " " + getResources().getString(R.string.iteam);
                    itemCountView.setText(itemText);
                    itemCountView.setTypeface(BookDownloadUtils.bookTypeface);

                    if (listMode) {
                        // List mode uses LatestListAdapter and grid mode LatestGridAdapter.
                        // onResume relies on this pairing.
                        listAdapter = new LatestListAdapter(CategorySearchActivity.this, bookList, "categorysearch");
                        recyclerView.setAdapter(listAdapter);
                        progressBar.setVisibility(View.GONE);
                    } else {
                        gridAdapter = new LatestGridAdapter(CategorySearchActivity.this, bookList, "categorysearch");
                        recyclerView.setAdapter(gridAdapter);
                        progressBar.setVisibility(View.GONE);
                    }

                } catch (JSONException e) {
                    // The exception is only printed. The progress bar stays visible, and the count
                    // text and adapter are not updated for this reply.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Only the spinner is reset. The list, the count text and the attached adapter
                // keep their previous state.
                progressBar.setVisibility(View.GONE);
            }
        });
    }
}
