/*
 * Shows the signed-in user's purchased books in a RecyclerView that switches between a
 * three-column grid and a single-column list. onCreateView builds the views, wires the refresh
 * gesture and the two mode buttons, and starts the first load. Each of these paths checks the
 * network, then calls loadBooks with the isListView flag. loadBooks reads the stored userEmail,
 * fetches the library over HTTP, refills the shared static books list, installs a new adapter that
 * matches the mode and writes the item count. onResume only asks the current adapter to redraw
 * from that list.
 */
package app.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.melrevel.Activity.SearchActivity;
import com.melrevel.R;
import com.melrevel.Util.ApiUrls;
import com.melrevel.Util.BookDownloadUtils;

import cz.msebera.android.httpclient.Header;

import app.adapter.BookListAdapter;
import app.adapter.LibraryGridAdapter;
import data.local.db.BookCache;
import app.model.Book2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LibraryFragment extends Fragment {
    /**
     * These header views belong to the host activity's layout, not to this fragment's own view,
     * which is why onCreateView finds them through getActivity().
     */
    TextView nameText;
    TextView titleText;
    //RecyclerView
    private RecyclerView booksView;
    //ListAdapter
    private BookListAdapter bookListAdapter;
    /**
     * This static list is replaced on every view creation and cleared by every reply that
     * arrives. Each adapter keeps a reference to it, so changes to it show up after a notify.
     */
    public static List<Book2> books;
    private SwipeRefreshLayout refreshLayout;
    private ProgressBar progressBar;
    /**
     * Each mode toggle swaps the layout manager, swaps the two icons between enabled and disabled,
     * and reloads.
     */
    private ImageView gridButton, listButton;
    private TextView countText;
    /**
     * Static, so one handle is shared by every instance. It is reassigned from the login
     * preferences before each read.
     */
    private static SharedPreferences prefs;
    /**
     * false means grid mode. It is the only record of the chosen mode, is passed to loadBooks and
     * read by onResume, and lives only as long as this fragment instance.
     */
    private boolean isListView = false;
    /**
     * Like bookListAdapter, this is set only when a reply is handled in its mode, so either can
     * still be null when onResume runs.
     */
    private LibraryGridAdapter libraryGridAdapter;
    /**
     * Kept as a field so the submit listener can collapse it after starting the search.
     */
    public MenuItem searchItem;
    String logTag = "..." + LibraryFragment.class.getSimpleName();

    public LibraryFragment() {
    }

    /**
     * showListViewByDefault picks the adapter, not the layout manager, so callers set the matching
     * manager first, as the mode buttons do. The progress bar shown here is hidden by onFailure
     * and by a fully parsed reply.
     */
    public void loadBooks(boolean showListViewByDefault) {

        Log.d(logTag, "loading books with showListViewByDefault: " + showListViewByDefault);

        progressBar.setVisibility(View.VISIBLE);

        // Reread on each load, so a changed userEmail is picked up. A missing value becomes the
        // text null through string concatenation and is appended to the URL that way.
        prefs = this.getActivity().getSharedPreferences("login", Context.MODE_PRIVATE);
        String userEmail = prefs.getString("userEmail", null);
        final String url = ApiUrls.libraryUrl + userEmail;
        AsyncHttpClient client = new AsyncHttpClient();
        // The callbacks run after the request completes, so they read the fragment's fields and
        // getActivity() as they are at that later time.
        client.get(url, null, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Log.d(logTag, "Response for MostPopular(): " + new String(responseBody));
                String response = new String(responseBody);
                try {
                    JSONObject res = new JSONObject(response);
                    // A body without a result array throws here, before the list is cleared, so
                    // the current items stay on screen.
                    JSONArray results = res.getJSONArray("result");
                    // The list is emptied when a reply arrives, so the count and items reflect
                    // only the latest reply, and a failed request leaves the shown list as it is.
                    books.clear();
                    // A missing key in any item throws JSONException. That stops the loop with
                    // only the earlier items in books and skips the adapter and count updates
                    // below.
                    for (int i = 0; i < results.length(); i++) {
                        JSONObject item = results.getJSONObject(i);
                        String bookId = item.getString("book_id");
                        String bookTitle = item.getString("title");
                        String bookImage = item.getString("book_image");
                        // The large image comes from the same book_image key. Both get
                        // imageBaseUrl in front, so a value such as cover.jpg gives imageBaseUrl
                        // followed by cover.jpg for each.
                        String bookImageLarge = item.getString("book_image");
                        String bookFile = item.getString("url");
                        String bookAuthor = item.getString("author");


                        // Only book_id, title, the two image URLs, url and author come from the
                        // reply. The other arguments are fixed strings for every library item.
                        Book2 book2 = new Book2(bookId, "1", bookTitle,
                                "Purchased", ApiUrls.imageBaseUrl+ bookImage,
                                ApiUrls.imageBaseUrl + bookImageLarge,
                                "e", "1", "1", bookFile,
                                "1", bookAuthor);
                        books.add(book2);

                    }

                    // True means list mode: BookListAdapter is paired with the LinearLayoutManager
                    // set by listButton. False pairs LibraryGridAdapter with the three-column grid.
                    if (showListViewByDefault) {
                        // A new adapter is made on every reply rather than notifying the old one.
                        // That way the adapter matches the mode asked for, even if the mode
                        // changed since the last load.
                        bookListAdapter = new BookListAdapter(getActivity(), books, "most_popular");
                        booksView.setAdapter(bookListAdapter);
                        progressBar.setVisibility(View.GONE);
                    } else {
                        libraryGridAdapter = new LibraryGridAdapter(getActivity(), books, "most_popular");
                        booksView.setAdapter(libraryGridAdapter);
                        progressBar.setVisibility(View.GONE);
                    }

                    // With three books the text is 3, a space, the R.string.iteam text, then in
                    // your Library.
                    String content = books.size() + " " + getActivity().getResources().getString(R.string.iteam)+" in your Library";
                    countText.setText(content);
                    countText.setTypeface(BookDownloadUtils.bookTypeface);
                    progressBar.setVisibility(View.GONE);

                } catch (final JSONException e) {
                    e.printStackTrace();

                } catch (Exception e) {
                    // Any other exception thrown while handling the reply is printed and otherwise
                    // ignored.
                    e.printStackTrace();
                }


            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is discarded, so only what its constructor does matters here. loadBooks
        // later reads BookDownloadUtils.bookTypeface statically.
        new BookDownloadUtils(this.getActivity());
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // Runs only because onCreateView calls setHasOptionsMenu(true). The SearchView is the
        // action view of the ic_searchView item in search_menu.
        inflater.inflate(R.menu.search_menu, menu);
        searchItem = menu.findItem(R.id.ic_searchView);
        // Get the SearchView

        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        androidx.appcompat.widget.SearchView.OnQueryTextListener queryTextListener = new androidx.appcompat.widget.SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // A submitted query opens SearchActivity with the text in the search extra, and
                // the action view is then collapsed again.
                startActivity(new Intent(getActivity(), SearchActivity.class)
                        .putExtra("search", query));
                MenuItemCompat.collapseActionView(searchItem);

                // Returning false lets the SearchView run its default submit handling as well.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing does nothing here. Returning true marks each change as handled.
                return true;
            }
        };


        searchView.setOnQueryTextListener(queryTextListener);

        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Both callbacks return true so the item is allowed to expand and collapse.
                // Returning false would suppress that.
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                return true;
            }
        });


        super.onCreateOptionsMenu(menu, inflater);
    }

    @SuppressLint("ResourceType")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.latest_fragment, container, false);
        prefs = this.getActivity().getSharedPreferences("login", Context.MODE_PRIVATE);
        prefs.edit();

/**
 *______________setupToolbar_________________*
 */

        nameText = getActivity().findViewById(R.id.greet_name);
        // The two activity header texts become Your and, with a leading space, Library.
        nameText.setText(" Library");

        titleText = getActivity().findViewById(R.id.greet_title);
        titleText.setText("Your");


        // Constructed only for what its constructor does. The instance is not kept.
        new BookCache(getActivity());

        // The list is created before any load, because a load's reply clears it first.
        books = new ArrayList<>();
        gridButton = view.findViewById(R.id.imageView_gridView_latest_fragment);
        listButton = view.findViewById(R.id.imageView_listView_latest_fragment);
        refreshLayout = view.findViewById(R.id.swipeRefresh_latest_fragment);
        progressBar = view.findViewById(R.id.progresbar_latest_fragment);
        countText = view.findViewById(R.id.textView_number_ofItem_latest_fragment);
        booksView = view.findViewById(R.id.recyclerView_latest_fragment);

        booksView.setHasFixedSize(true);
        booksView.setNestedScrollingEnabled(false);
        // Up to 20 off-screen item views are kept ready before they are handed back for recycling.
        booksView.setItemViewCacheSize(20);
        booksView.setDrawingCacheEnabled(true);
        booksView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        // Grid is the starting layout, matching isListView's false start and the grid icon shown
        // as enabled below.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 3);

        booksView.setLayoutManager(gridLayoutManager);
        booksView.setFocusable(false);


        listButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_menu_disable));
        gridButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_grid_enable));

        refreshLayout.setColorSchemeResources(R.color.toolbar);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // A refresh reloads in the current mode. Offline, it only shows a toast and the
                // list stays as it is.
                if (BookDownloadUtils.isNetworkAvailable(requireActivity())) {
                    loadBooks(isListView);

                } else {
                    Toast.makeText(getActivity(),
                            getResources().getString(R.string.internet_connection), Toast.LENGTH_SHORT).show();

                }

                // The swipe spinner stops right after the request starts. progressBar then tracks
                // the load instead.
                refreshLayout.setRefreshing(false);
            }
        });

        gridButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag and layout manager change first so the load below builds the matching
                // LibraryGridAdapter. Offline, the manager still changes but the old adapter stays
                // until a later load.
                isListView = false;
                gridButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_grid_enable));
                listButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_menu_disable));
                GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 3);
                booksView.setLayoutManager(gridLayoutManager);
                booksView.setFocusable(false);

                if (BookDownloadUtils.isNetworkAvailable(requireActivity())) {
                    loadBooks(isListView);

                } else {


                    Toast.makeText(getActivity(), getResources().getString(R.string.internet_connection), Toast.LENGTH_SHORT).show();

                }

            }
        });

        listButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same steps as the grid button but with a LinearLayoutManager, so the load below
                // builds a BookListAdapter.
                isListView = true;
                gridButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_grid));
                listButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_menu_enable));
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
                booksView.setLayoutManager(linearLayoutManager);
                booksView.setFocusable(false);

                if (BookDownloadUtils.isNetworkAvailable(requireActivity())) {
                    loadBooks(isListView);

                } else {
                    Toast.makeText(getActivity(),
                            getResources().getString(R.string.internet_connection), Toast.LENGTH_SHORT).show();

                }
            }
        });

        // First load when the view is created, using the current isListView.
        if (BookDownloadUtils.isNetworkAvailable(requireActivity())) {
            loadBooks(isListView);

        } else {
            Toast.makeText(getActivity(),
                    getResources().getString(R.string.internet_connection), Toast.LENGTH_SHORT).show();

        }

        // Enables onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public void onResume() {
        // Redraws the adapter for the current mode from the shared books list. The null checks
        // cover a resume that comes before the first reply has been handled.
        if (isListView) {
            if (bookListAdapter != null)
                bookListAdapter.notifyDataSetChanged();
        } else {

            if (libraryGridAdapter != null)
                libraryGridAdapter.notifyDataSetChanged();
        }
        super.onResume();
    }

}
