/*
 * Shows a list of discoverable groups and lets the user join one by tapping it. onCreate first
 * fills the list from a response cached by CommonUtils under "RESPONSE_KEY_ALL_GROUPS", then
 * starts a Volley POST for fresh data. onGroupsResponse parses that data through populateGroups
 * and caches the raw text again, so the next launch starts from it. The groups list belongs to
 * this activity and is handed to GroupAdapter, so each change to it has to be followed by
 * notifyDataSetChanged. A tap goes through the adapter's click listener into joinGroup, which
 * reports the result only with toasts.
 */
package com.melrevel.Activity;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.GroupAdapter;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.melrevel.R;
import com.melrevel.Util.CommonUtils;
import com.melrevel.model.Group;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

import ui.toast.styled.StyledToast;

public class DiscoverGroupsActivity extends AppCompatActivity {

    ProgressBar progressBar;
    RecyclerView groupsList;
    GroupAdapter groupsAdapter;

    /**
     * Backing list shared with groupsAdapter by reference; populateGroups rebuilds it in place
     * rather than replacing it, so the adapter keeps seeing the same list object.
     */
    private final ArrayList<Group> groups = new ArrayList<>();

    String tag = "..." + DiscoverGroupsActivity.class.getSimpleName();

    /**
     * Volley delivers responses on the main thread, so views can be changed here directly. The raw
     * text is saved after populateGroups runs whether or not it parsed, and onCreate reads it back
     * on the next launch.
     */
    private void onGroupsResponse(String response) {

        progressBar.setVisibility(View.GONE);
        populateGroups(response);
        CommonUtils.saveResponse(getBaseContext(), "RESPONSE_KEY_ALL_GROUPS", response);

    }

    /**
     * Only hides the spinner and tells the user; whatever populateGroups drew from the cached
     * response stays on screen.
     */
    private void onGroupsError(VolleyError error) {

        progressBar.setVisibility(View.GONE);
        Log.e(tag, error.toString());
        StyledToast.error(getBaseContext(), getString(R.string.unexpected_network_error), Toast.LENGTH_LONG).show();

    }

    private void onJoinGroupResponse(Group groupToJoin, String response) {

        Log.d(tag, "join group response: " + response);
        Toast.makeText(getBaseContext(), "You've joined \"" + groupToJoin.getGroupName() + "\"", Toast.LENGTH_LONG).show();
    }

    private void onJoinGroupError(Group groupToJoin, VolleyError error) {
        Log.d(tag, "join group response error: " + error.toString());
        Toast.makeText(getBaseContext(), "There was a network joining \"" + groupToJoin.getGroupName() + "\"", Toast.LENGTH_LONG).show();
    }

    /**
     * The only input is the "allgroups" flag in the query string; the overridden getParams returns
     * an empty map, so the POST carries no form fields. Each call creates a new Volley request
     * queue.
     */
    public void fetchAllGroups() {
        progressBar.setVisibility(View.VISIBLE);
        SharedPreferences appPrefs = getSharedPreferences("login", MODE_PRIVATE);
        appPrefs.getString("userEmail", null);
        String url = "https://api.devotionals.example/social/groups.php?allgroups";
        StringRequest request = new StringRequest(Request.Method.POST, url, (String response) -> onGroupsResponse(response),
                (VolleyError error) -> onGroupsError(error)
        ) {
            // request parameters (none sent)
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                return params;
            }
        };
        Volley.newRequestQueue(getBaseContext()).add(request);
    }

    /**
     * The "Joining" toast appears before the request goes out, and onJoinGroupResponse or
     * onJoinGroupError shows a second one. The stored login email is passed through Uri.encode
     * before it joins the group id in the query string.
     */
    public void joinGroup(Group groupToJoin) {

        Toast.makeText(getBaseContext(), "Joining group \"" + groupToJoin.getGroupName() + "\"", Toast.LENGTH_SHORT).show();
        SharedPreferences appPrefs = getSharedPreferences("login", MODE_PRIVATE);
        String useremail = appPrefs.getString("userEmail", null);


        final String url = "https://api.devotionals.example/social/groups.php?joingroup&groupid=" + groupToJoin.getGroupId() + "&email=" + Uri.encode(useremail);

        StringRequest request = new StringRequest(
                Request.Method.POST, url,
                response -> onJoinGroupResponse(groupToJoin, response),
                error -> onJoinGroupError(groupToJoin, error))
        {

            @Override
            protected Map<String, String> getParams() {
                return new HashMap<String, String>();
            }
        };

        Volley.newRequestQueue(getBaseContext()).add(request);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discover_groups);
        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        progressBar = findViewById(R.id.progress);
        progressBar.setVisibility(View.VISIBLE);

        groupsList = findViewById(R.id.list_discover_groups);
        // Hidden until populateGroups parses a response, while the progress bar shows.
        groupsList.setVisibility(View.GONE);


        LinearLayoutManager layoutManager = new LinearLayoutManager(getBaseContext());
        groupsList.setLayoutManager(layoutManager);

        // Built over the same groups list that populateGroups fills.
        groupsAdapter = new GroupAdapter(getBaseContext(), groups);
        groupsAdapter.setOnGroupClickListener(new GroupAdapter.OnGroupClickListener() {
            @Override
            public void onGroupClicked(Group group) {
                Log.d(tag, "onJoinGroupClicked fired");
                joinGroup(group);
            }
        });

        groupsList.setAdapter(groupsAdapter);

        //load data we already have
        populateGroups(CommonUtils.readSavedValue(getBaseContext(), "RESPONSE_KEY_ALL_GROUPS"));

        // Cached data is drawn first so the screen isn't empty during this fetch; the fetched
        // response then replaces the cached list.
        fetchAllGroups();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home ) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Rebuilds the shared list from a JSON array of group objects, each needing the eight string
     * keys read below. A null response leaves everything as it was; any other input clears the
     * list first, so a short or unparsable response ends with an empty list. For example, a
     * two-element array adds two Group objects in array order and makes the list visible.
     */
    void populateGroups(String response) {

        //check if we have anything to work with
        if (response == null) {
            return;
        }

        //clear groups before we add to our adapter
        groups.clear();
        groupsAdapter.notifyDataSetChanged();

        Log.d(tag, "length of groups: " + response.length());

        if (response != null) {
            // With six characters or fewer nothing is parsed, and the list keeps whatever
            // visibility it already had.
            if (response.length() > 6) {

                try {

                    JSONArray groupsArray = new JSONArray(response);
                    for (int i = 0; i < groupsArray.length(); i++) {

                        Log.d(tag, "adding: " + groupsArray.getJSONObject(i).getString("group_name"));

                        groups.add(new Group(
                                groupsArray.getJSONObject(i).getString("groupid"),
                                groupsArray.getJSONObject(i).getString("group_name"),
                                groupsArray.getJSONObject(i).getString("group_img_src"),
                                groupsArray.getJSONObject(i).getString("admin_email"),
                                groupsArray.getJSONObject(i).getString("description"),
                                groupsArray.getJSONObject(i).getString("created_time"),
                                groupsArray.getJSONObject(i).getString("admin_names"),
                                groupsArray.getJSONObject(i).getString("privacy")
                        ));

                    }

                    //we have groups to show
                    groupsList.setVisibility(View.VISIBLE);
                    groupsAdapter.notifyDataSetChanged();

                    Log.d(tag, "item count: " + groupsAdapter.getItemCount());

                } catch (JSONException err) {

                    // A missing key or malformed JSON hides the whole list; groups added before
                    // the failing element remain in the backing list.
                    Log.d(tag, "json error processing group reponse: " + err.toString());
                    groupsList.setVisibility(View.GONE);

                }
            }
        }
    }
}
