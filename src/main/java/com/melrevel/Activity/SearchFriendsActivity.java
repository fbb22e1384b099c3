/*
 * Searches for people by name over HTTP and lets the user send a friend request to any result. A
 * search starts from a SearchView submit, which relaunches this activity with an ACTION_SEARCH
 * intent. handleSearchIntent, reached from onCreate or onNewIntent, reads the query and calls
 * searchFriends, whose Volley callback passes the JSON reply to populateResults. populateResults
 * refills the people list that the adapter shares, then shows the result list or the no-results
 * view. The adapter's listener calls sendFriendRequest for the tapped person, and a failed request
 * offers a retry dialog.
 */
package com.melrevel.Activity;

import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.melrevel.MySuggestionProvider;
import com.melrevel.R;
import com.melrevel.Util.CommonUtils;
import com.melrevel.model.Person;

import app.adapter.FindFriendAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

import ui.toast.styled.StyledToast;

public class SearchFriendsActivity extends AppCompatActivity {

    SearchView searchView;
    /**
     * The adapter receives this same list object in onCreate, so populateResults clears and
     * refills it in place and then notifies the adapter instead of building a new one.
     */
    private final ArrayList<Person> people = new ArrayList<>();
    String logTag = "..." + SearchFriendsActivity.class.getSimpleName();
    RecyclerView recyclerView;
    FindFriendAdapter adapter;
    Button errorButton;
    /**
     * The search paths switch these views and the recycler so that one state is on screen:
     * searching while the request runs, then results, no results or error.
     */
    RelativeLayout errorLayout, noResultsLayout, searchingLayout;

    /**
     * The response body is not read, so any reply Volley delivers as a success shows this toast.
     */
    private void showRequestSentToast(Person person, String response) {
        Toast.makeText(getBaseContext(), "Successfully sent friend request to " + person.getName(), Toast.LENGTH_LONG).show();
    }

    /**
     * Retry calls sendFriendRequest again for the same person, which builds a new request and
     * queue, so the user can retry as many times as they choose.
     */
    private void showRequestErrorDialog(Person person, VolleyError error) {
        new MaterialAlertDialogBuilder(SearchFriendsActivity.this)
                .setTitle("Error")
                .setMessage("Could not send friend request to " + person.getName())
                .setPositiveButton("retry", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendFriendRequest(person);
                        dialog.cancel();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .show();
    }

    /**
     * The url is only used in the log line, so the logged reply can be matched to the query that
     * produced it.
     */
    private void handleSearchResponse(String url, String response) {
        Log.d(logTag, "fetch people response!!: " + response + " With URL: " + url);
        populateResults(response);
    }

    private void handleSearchError(VolleyError error) {
        recyclerView.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
        noResultsLayout.setVisibility(View.GONE);
        searchingLayout.setVisibility(View.GONE);
        Log.e(logTag, "fetch people error: " + error.toString());
        StyledToast.error(getBaseContext(), getString(R.string.unexpected_network_error), Toast.LENGTH_LONG).show();
    }

    /**
     * Both emails go through Uri.encode, so characters such as '@' and '+' are sent
     * percent-escaped and cannot split the query string.
     */
    public void sendFriendRequest(Person person) {
        Toast.makeText(getBaseContext(), "Sending friend request", Toast.LENGTH_SHORT).show();
        String url = "https://backend.example/social/friends.php?send_request&from_email=" + Uri.encode(CommonUtils.getUserEmail(getBaseContext())) + "&to_email=" + Uri.encode(person.getEmail());
        Log.d(logTag, "send request url: " + url);
        // A new RequestQueue is created for each request instead of being kept in a field.
        RequestQueue requestQueue = Volley.newRequestQueue(getBaseContext());
        StringRequest request = new StringRequest(Request.Method.GET, url,
                response -> showRequestSentToast(person, response),
                error -> showRequestErrorDialog(person, error));
        requestQueue.add(request);
    }

    /**
     * The searching view is the only one shown until the callback replaces it. For example, the
     * name "Ann Lee" is sent as "Ann%20Lee".
     */
    public void searchFriends(String name) {
        recyclerView.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);
        noResultsLayout.setVisibility(View.GONE);
        searchingLayout.setVisibility(View.VISIBLE);
        // The current time in milliseconds makes each search URL distinct, so two searches for the
        // same name never request the same URL.
        String searchURL = "https://backend.example/social/friends.php?search_friend&name=" + Uri.encode(name) + "&time=" + System.currentTimeMillis();
        RequestQueue requestQueue = Volley.newRequestQueue(getBaseContext());
        StringRequest request = new StringRequest(Request.Method.GET, searchURL,
                response -> handleSearchResponse(searchURL, response),
                error -> handleSearchError(error));
        requestQueue.add(request);
    }

    /**
     * Every state view starts hidden. The adapter and layouts must be assigned before
     * handleSearchIntent runs, because a reply reaches populateResults, which uses all of them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_results);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        errorButton = findViewById(R.id.btn_on_error_view);
        errorButton.setVisibility(View.GONE);
        errorLayout = findViewById(R.id.layout_error);
        noResultsLayout = findViewById(R.id.no_results);
        searchingLayout = findViewById(R.id.searching);
        errorLayout.setVisibility(View.GONE);
        noResultsLayout.setVisibility(View.GONE);
        searchingLayout.setVisibility(View.GONE);
        recyclerView = findViewById(R.id.list_people);
        recyclerView.setVisibility(View.GONE);
        recyclerView.setLayoutManager(new LinearLayoutManager(getBaseContext()));
        adapter = new FindFriendAdapter(getBaseContext(), people);
        // The method reference means a tap handled by the adapter sends a friend request for the
        // person the listener passes in.
        adapter.setListener(SearchFriendsActivity.this::sendFriendRequest);
        recyclerView.setAdapter(adapter);
        handleSearchIntent(getIntent());
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.search_activity, menu);
        final SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        final MenuItem searchItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) searchItem.getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setIconifiedByDefault(false);
        searchView.requestFocus();
        // On submit, the query is saved to recent suggestions and an ACTION_SEARCH intent carrying
        // it as the "query" extra is sent to this activity. Returning true tells SearchView the
        // submit was handled, so it does not launch its own search.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                SearchRecentSuggestions suggestions = new SearchRecentSuggestions(SearchFriendsActivity.this,
                        MySuggestionProvider.AUTHORITY, MySuggestionProvider.MODE);
                suggestions.saveRecentQuery(query, null);
                Intent intent = new Intent(getBaseContext(), SearchFriendsActivity.class);
                intent.setAction(Intent.ACTION_SEARCH);
                intent.putExtra("query", query);
                searchView.clearFocus();
                startActivity(intent);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning false leaves typing to SearchView's default behaviour, so no search
                // runs until submit.
                return false;
            }
        });
        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchView.setIconified(false);
            }
        });
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleSearchIntent(intent);

    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow, enabled in onCreate, closes this screen.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Replies of six characters or fewer, null included, skip parsing and show the no-results
     * view. For example, "[]" has length 2 and takes the else branch. Each array element must have
     * string fields name, email, username and photo, or getString throws and the catch branch
     * runs.
     */
    void populateResults(String results) {
        people.clear();
        if (results != null && results.length() > 6) {
            try {
                JSONArray jsonArray = new JSONArray(results);
                for (int i = 0; i < jsonArray.length(); i++) {
                    people.add(new Person(jsonArray.getJSONObject(i).getString("name"), jsonArray.getJSONObject(i).getString("email"), jsonArray.getJSONObject(i).getString("username"), jsonArray.getJSONObject(i).getString("photo")));
                }
                if (people.size() < 1) {
                    recyclerView.setVisibility(View.GONE);
                }
                adapter.notifyDataSetChanged();
                if (people.isEmpty()) {
                    recyclerView.setVisibility(View.GONE);
                    noResultsLayout.setVisibility(View.VISIBLE);
                    errorLayout.setVisibility(View.GONE);
                    searchingLayout.setVisibility(View.GONE);
                } else {
                    recyclerView.setVisibility(View.VISIBLE);
                    errorLayout.setVisibility(View.GONE);
                    noResultsLayout.setVisibility(View.GONE);
                    searchingLayout.setVisibility(View.GONE);
                }
            } catch (JSONException e) {
                Log.d(logTag, "json error processing group reponse: " + e.toString());
                recyclerView.setVisibility(View.GONE);
                Toast.makeText(getBaseContext(), "There was an internal error. Please contact us for assistance", Toast.LENGTH_LONG).show();
            }
        } else {
            // The list was already cleared above, so this notify removes the rows of any earlier
            // search from the adapter.
            adapter.notifyDataSetChanged();
            recyclerView.setVisibility(View.GONE);
            noResultsLayout.setVisibility(View.VISIBLE);
            searchingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Only ACTION_SEARCH intents start a search. Any other intent, such as a plain launch, leaves
     * every state view hidden. The query is saved as a recent suggestion again here, and the
     * toolbar title is set to show it.
     */
    void handleSearchIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra("query");
            searchFriends(query);
            SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
                    MySuggestionProvider.AUTHORITY, MySuggestionProvider.MODE);
            suggestions.saveRecentQuery(query, null);
            getSupportActionBar().setTitle(getResources().getString(R.string.results) + " for   \"" + query + "\"");
        }
    }

}
