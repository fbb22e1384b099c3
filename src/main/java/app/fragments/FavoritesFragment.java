/*
 * Shows the user's favourite books from the local BookStore in a vertical RecyclerView, with a
 * search action in the options menu. onCreateView loads the favourites into the static
 * ApiUrls.bookLoader and ApiUrls.favoriteBooks fields, binds them to a LatestBookAdapter tagged
 * "fav", and rewrites the host activity's header views. A swipe refresh and each onResume reload
 * the list and attach a fresh adapter. Submitting a search hands the query to SearchActivity.
 */
package app.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melrevel.Activity.SearchActivity;
import com.melrevel.R;
import com.melrevel.Util.ApiUrls;

import de.hdodenhof.circleimageview.CircleImageView;

import app.adapter.LatestBookAdapter;
import data.local.db.BookStore;

public class FavoritesFragment extends Fragment {
    private RecyclerView recyclerView;
    private LatestBookAdapter favoritesAdapter;
    public MenuItem searchItem;
    private ProgressBar progressBar;
    private SwipeRefreshLayout refreshLayout;
    TextView noFavoritesText;
    TextView nameText;
    TextView titleText;
    CircleImageView profileImage;


    // Create Menu
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.search_menu, menu);
        searchItem = menu.findItem(R.id.ic_searchView);
        // The ic_searchView item's action view is cast to the AndroidX SearchView, so the
        // search_menu resource has to declare that class for this cast to succeed.
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // A submitted query opens SearchActivity with the text under the "search" extra,
                // then collapses the action view so the toolbar is back in its normal state when
                // the user returns.
                final Intent intent = new Intent(getActivity(), SearchActivity.class);
                intent.putExtra("search", query);
                startActivity(intent);
                MenuItemCompat.collapseActionView(searchItem);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Returning true consumes each keystroke without doing anything here; searching
                // only happens on submit.
                return true;
            }
        });
        // Both callbacks return true, which lets the search item expand and collapse normally.
        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.favorite_fragment, container, false);
        // The store and the loaded list live in static ApiUrls fields, so other code reading
        // ApiUrls.favoriteBooks sees whatever this fragment loaded most recently.
        ApiUrls.bookLoader = new BookStore(getContext());
        ApiUrls.favoriteBooks = ApiUrls.bookLoader.getFavoriteBooks();
        // These views are looked up in the host activity, not in this fragment's layout, so the
        // activity must contain greet_name, greet_title and imageView or these calls fail.
        nameText = getActivity().findViewById(R.id.greet_name);
        nameText.setText("Books");
        titleText = getActivity().findViewById(R.id.greet_title);
        titleText.setText("Favourite");
        profileImage = getActivity().findViewById(R.id.imageView);
        profileImage.setVisibility(View.GONE);
        progressBar = view.findViewById(R.id.progressbar_category_fragment);
        recyclerView = view.findViewById(R.id.recyclerView_category_fragment);
        refreshLayout = view.findViewById(R.id.swipeRefresh_category_fragment);
        noFavoritesText = view.findViewById(R.id.text_no_fav);
        progressBar.setVisibility(View.GONE);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        progressBar.setVisibility(View.GONE);
        favoritesAdapter = new LatestBookAdapter(getActivity(), ApiUrls.favoriteBooks, "fav");
        recyclerView.setAdapter(favoritesAdapter);
        // The no-favourites message is set from this first load only; the refresh and resume paths
        // below replace the list and adapter but leave this text's visibility as it is.
        if (ApiUrls.favoriteBooks.size()==0){
            noFavoritesText.setVisibility(View.VISIBLE);
        }
        else noFavoritesText.setVisibility(View.GONE);
        refreshLayout.setColorSchemeResources(R.color.toolbar);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The old list is emptied before the field is reassigned, so the adapter still
                // attached shows nothing until the new one is set. A new adapter is needed because
                // the old one still holds the emptied list.
                ApiUrls.favoriteBooks.clear();
                ApiUrls.bookLoader = new BookStore(getContext());
                ApiUrls.favoriteBooks = ApiUrls.bookLoader.getFavoriteBooks();
                favoritesAdapter = new LatestBookAdapter(getActivity(), ApiUrls.favoriteBooks, "fav");
                recyclerView.setAdapter(favoritesAdapter);
                // The reload above returns its list directly, so the spinner is stopped straight
                // away.
                refreshLayout.setRefreshing(false);
            }
        });
        // Without this, onCreateOptionsMenu is never called and the search action does not appear.
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        // favoritesAdapter is set in onCreateView, which runs before onResume, so this reload also
        // runs on the first resume right after the initial load. Unlike the refresh path, it
        // reuses the existing ApiUrls.bookLoader.
        if (favoritesAdapter!=null){
            ApiUrls.favoriteBooks.clear();
            ApiUrls.favoriteBooks = ApiUrls.bookLoader.getFavoriteBooks();
            favoritesAdapter = new LatestBookAdapter(getActivity(), ApiUrls.favoriteBooks, "fav");
            recyclerView.setAdapter(favoritesAdapter);
        }
        super.onResume();
    }
}
