/*
 * Shows the related books of the first entry in ApiUrls.bookDetailsList, either as a list or as a
 * three-column grid. The static list has to hold at least one entry before this screen opens,
 * because showBooks reads it on every call and loads nothing over the network. The two view
 * buttons set isListView, swap the layout manager and rebuild the adapter; swipe-to-refresh
 * rebuilds it from the same in-memory list. Submitting a search opens SearchActivity with the
 * query.
 */
package com.melrevel.Activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapter.LatestBooksAdapter;
import app.adapter.RelatedBookAdapter;

import com.melrevel.R;
import com.melrevel.Util.ApiUrls;
import com.melrevel.Util.BookDownloadUtils;

public class RelatedBookActivity extends AppCompatActivity {

    public Toolbar toolbar;
    public MenuItem searchMenuItem;
    private ImageView gridViewButton,listViewButton;
    private SwipeRefreshLayout swipeRefresh;
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private TextView itemCountText;
    private LatestBooksAdapter listAdapter;
    private RelatedBookAdapter gridAdapter;
    /**
     * The current view mode; showBooks, the refresh listener and onResume all decide by it.
     */
    private boolean isListView=true;

    /**
     * Builds a new adapter on each call over the same related-books list; an empty bookDetailsList
     * throws at get(0).
     */
    public void showBooks(boolean isListView) {

        if (isListView) {
            listAdapter = new LatestBooksAdapter(RelatedBookActivity.this, ApiUrls.bookDetailsList.get(0).getRelatedBooks());
            recyclerView.setAdapter(listAdapter);
        }
        else {
            gridAdapter = new RelatedBookAdapter(RelatedBookActivity.this, ApiUrls.bookDetailsList.get(0).getRelatedBooks());
            recyclerView.setAdapter(gridAdapter);
        }

        // For example, 5 related books give "5 " followed by the R.string.iteam text.
        String text = ApiUrls.bookDetailsList.get(0).getRelatedBooks().size() + " " + getResources().getString(R.string.iteam);
        itemCountText.setText(text);
        itemCountText.setTypeface(BookDownloadUtils.bookTypeface);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sub_category);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Log.d("ACTIVITY","Related-Book-Activity");
        BookDownloadUtils.setRtlLayout(getWindow(),this);
        toolbar = findViewById(R.id.toolbar_sub_category);
        toolbar.setTitle("Related Books");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        gridViewButton=findViewById(R.id.imageView_gridView_sub_category);
        listViewButton=findViewById(R.id.imageView_listView_sub_category);

        swipeRefresh=findViewById(R.id.swipeRefresh_sub_category);
        progressBar=findViewById(R.id.progresbar_sub_category);
        recyclerView=findViewById(R.id.recyclerView_sub_category);
        itemCountText=findViewById(R.id.textView_number_ofItem_sub_category);
        LinearLayout linearLayout = findViewById(R.id.linearLayout_main);
        // The data is already in memory, so no loading indicator is needed.
        progressBar.setVisibility(View.GONE);
        // Fixed size tells RecyclerView that item changes never change its own size.
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setFocusable(false);
        swipeRefresh.setColorSchemeResources(R.color.toolbar);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // A refresh rebuilds from the in-memory list only, so the spinner is stopped right
                // away.
                showBooks(isListView);
                swipeRefresh.setRefreshing(false);
            }
        });

        // The list icon starts selected, matching isListView's initial true.
        listViewButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_list_view_clicked));
        gridViewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                isListView=false;
                gridViewButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_grid_view_item_clicked));
                listViewButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_list_view));
                // Three columns; the layout manager is replaced before the grid adapter is built.
                GridLayoutManager layoutManager = new GridLayoutManager(RelatedBookActivity.this, 3);
                recyclerView.setLayoutManager(layoutManager);
                recyclerView.setFocusable(false);

                showBooks(isListView);
            }
        });
        listViewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isListView=true;
                gridViewButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_grid_view_item));
                listViewButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_list_view_clicked));
                // A fresh LinearLayoutManager replaces the grid before the list adapter is built.
                LinearLayoutManager layoutManager = new LinearLayoutManager(RelatedBookActivity.this);
                recyclerView.setLayoutManager(layoutManager);
                recyclerView.setFocusable(false);

                showBooks(isListView);
            }
        });
        showBooks(isListView);
        isListView=true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.search_menu, menu);
        searchMenuItem = menu.findItem(R.id.ic_searchView);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false also lets SearchView run its default submit handling.
                startActivity(new Intent(RelatedBookActivity.this,SearchActivity.class).putExtra("search",query));
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning true marks each text change as handled, so typing does not filter this
                // list.
                return true;
            }
        });

        MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true; // Return true to expand action view
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                return true;  // Return true to collapse action view
            }
        });
        return true;

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // go back on selecting the action bar home icon
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        // Returns true for every item, including ones not handled here.
        return true;
    }

    @Override
    protected void onResume() {
        // Only the adapter for the current mode is refreshed; gridAdapter stays null until the
        // grid is first chosen.
        if(isListView) {
            if(listAdapter!=null)
                listAdapter.notifyDataSetChanged();
        } else {
            if(gridAdapter!=null)
                gridAdapter.notifyDataSetChanged();
        }
        super.onResume();
    }


    @Override
    public boolean onSupportNavigateUp() {
        // Up in the toolbar behaves like the back button.
        onBackPressed();
        return true;
    }
}
