/*
 * Shows the signed-in user's friend list, drawing first from a response cached in preferences and
 * then from a fresh server request. onCreateView binds the views and gives the adapter the same
 * friends list the fragment later refills. onViewCreated then renders the cached text and calls
 * fetchFriends. Each network response goes through populateFriends and is written back to the
 * cache, so the next launch starts from it. The Volley queue is created on the first fetch and
 * stopped in onDestroy, and a network error leaves whatever list was last drawn on screen.
 */
package com.melrevel.Fragment.SocialFragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.melrevel.Activity.FriendRequestsActivity;
import com.melrevel.Activity.SearchFriendsActivity;
import com.melrevel.R;
import com.melrevel.Util.PrefUtils;
import com.melrevel.model.Person;

import app.adapter.FriendListAdapter;
import app.fragments.FriendOptionsSheet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ui.toast.styled.StyledToast;

import org.json.JSONArray;
import org.json.JSONException;

public class FriendsFragment extends Fragment {

    SwipeRefreshLayout swipeRefreshLayout;
    TextView findFriendsButton, friendRequestsButton;
    RecyclerView friendsList;
    LinearLayout noFriendsView;
    FriendListAdapter friendsAdapter;
    ProgressBar progressBar;
    RequestQueue requestQueue;

    /**
     * Shared by reference with friendsAdapter, so it is cleared and refilled in place rather than
     * replaced; the adapter only shows changes after notifyDataSetChanged.
     */
    private final ArrayList<Person> friends = new ArrayList<>();

    String logTag = "..." + FriendsFragment.class.getSimpleName();

    private void handleFriendsResponse(String response) {
        // A response can arrive after the fragment has detached; then getContext() is null and
        // nothing is drawn or cached.
        if (getContext() == null) return;
        Log.d(logTag, "fetchMyFriends response: ---" + response + "---");
        // The list is drawn before the raw text is saved, and the text is saved whether or not it
        // parsed, so the cache always holds the last body the server returned.
        populateFriends(response);
        PrefUtils.saveString(getContext(), "RESPONSE_KEY_MY_FRIENDS", response);
        progressBar.setVisibility(View.GONE);
    }

    private void handleFriendsError(@NonNull VolleyError error) {
        if (getContext() == null) return;
        Log.e(logTag, error.toString());
        // Only the spinner and a toast change here; the list last drawn, cached or fresh, stays on
        // screen.
        StyledToast.error(getContext(), getString(R.string.unexpected_network_error), Toast.LENGTH_LONG).show();
        progressBar.setVisibility(View.GONE);
    }

    public void fetchFriends() {
        progressBar.setVisibility(View.VISIBLE);
        // The current milliseconds go into the query string, so no two calls build the same URL.
        String time = String.valueOf(System.currentTimeMillis());
        String email = getActivity().getSharedPreferences("login", Context.MODE_PRIVATE).getString("userEmail", null);
        // Uri.encode escapes characters such as '@' and '+' in the email so it survives as one
        // query value.
        String friendsUrl = "https://backend2.feedhost.example/social/friends.php?fetchall&friends&email=" + Uri.encode(email) + "&time=" + time;

        // Created lazily on the first fetch and reused by later swipes; onDestroy stops it.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(getContext());
        requestQueue
                .add(new StringRequest(
                        Request.Method.POST,
                        friendsUrl,
                        this::handleFriendsResponse,
                        this::handleFriendsError) {
                    @Override
                    protected Map<String, String> getParams() {
                        // The POST body carries no fields; every value the server receives is in
                        // the URL's query string.
                        Map<String, String> params = new HashMap<>();

                        return params;
                    }
                });
    }

    void populateFriends(String response) {
        // Cleared first, so each call rebuilds the list from this response alone instead of
        // appending to the last one.
        friends.clear();
        // Null input, or a body of six characters or fewer such as "[]" (length 2), skips parsing
        // and shows the empty-state view.
        if (response == null || response.length() <= 6) {
            friendsList.setVisibility(View.GONE);
            noFriendsView.setVisibility(View.VISIBLE);
            return;
        }
        try {
            // The body must be a JSON array whose every element has name, email and photo strings;
            // a missing key throws and jumps to the catch, leaving only the people read before it
            // in the list.
            JSONArray jsonArray = new JSONArray(response);
            for (int i = 0; i < jsonArray.length(); i++) {
                friends.add(new Person(
                        jsonArray.getJSONObject(i).getString("name"),
                        jsonArray.getJSONObject(i).getString("email"),
                        null,
                       jsonArray.getJSONObject(i).getString("photo")
                ));
            }
            // A parsed array that is empty but longer than six characters also lands in the else
            // branch and shows the empty state.
            if (friends.size() >= 1) {
                friendsList.setVisibility(View.VISIBLE);
                noFriendsView.setVisibility(View.GONE);
            } else {
                friendsList.setVisibility(View.GONE);
                noFriendsView.setVisibility(View.VISIBLE);
            }
            friendsAdapter.notifyDataSetChanged();
        } catch (JSONException e) {
            Log.d(logTag, "json error processing group reponse: " + e.toString());
            friendsList.setVisibility(View.GONE);
            // On a parse failure both the list and the empty-state view are hidden, so only the
            // toast tells the user.
            noFriendsView.setVisibility(View.GONE);
            Toast.makeText(
                    getContext(),
                    "There was an internal error. Please contact us for assistance",
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        LayoutInflater mFragmentLayoutInflater = LayoutInflater.from(getContext());


        View mView = mFragmentLayoutInflater.inflate(R.layout.fragment_friends, container, false);
        swipeRefreshLayout = mView.findViewById(R.id.swipe);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe indicator is cleared at once; the separate progress bar tracks the
                // request until a response or error hides it.
                fetchFriends();
                swipeRefreshLayout.setRefreshing(false);
            }
        });
        friendsList = mView.findViewById(R.id.list_friends);
        // Both the list and the empty view start hidden with the progress bar showing;
        // populateFriends picks which of the two to reveal.
        friendsList.setVisibility(View.GONE);
        noFriendsView = mView.findViewById(R.id.no_friends);
        noFriendsView.setVisibility(View.GONE);
        progressBar = mView.findViewById(R.id.progress_loading_friends);
        progressBar.setVisibility(View.VISIBLE);
        friendsList.setLayoutManager(new LinearLayoutManager(getContext()));

        // The adapter wraps the same friends list, so populateFriends only needs to notify it.
        friendsAdapter = new FriendListAdapter(getContext(), friends);
        friendsAdapter.setClickListener(new FriendListAdapter.FriendClickListener() {
            @Override
            public void onPersonClick(Person person) {
                // The options sheet is hosted by this fragment's child manager and receives just
                // the person's name and email.
                FriendOptionsSheet.newInstance(person.getName(), person.getEmail()).show(getChildFragmentManager(), FriendOptionsSheet.class.getSimpleName());
            }
        });
        friendsList.setAdapter(friendsAdapter);

        findFriendsButton = mView.findViewById(R.id.btn_find_friends);
        friendRequestsButton = mView.findViewById(R.id.friend_requests);

        findFriendsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), SearchFriendsActivity.class);
                startActivity(intent);
            }
        });

        friendRequestsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), FriendRequestsActivity.class);
                startActivity(intent);
            }
        });
        return mView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView has bound the views and adapter that populateFriends needs; the
        // cached response draws a list at once, then the network fetch replaces it.
        populateFriends(PrefUtils.getString(getContext(), "RESPONSE_KEY_MY_FRIENDS"));
        fetchFriends();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Null when the fragment is destroyed before any fetch; otherwise stopping the queue keeps
        // it from running further requests.
        if (requestQueue != null) requestQueue.stop();
    }
}
