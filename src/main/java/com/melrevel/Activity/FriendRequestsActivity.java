/*
 * Shows the signed-in user's pending friend requests and lets the user accept or deny each one
 * through GET calls to a friends endpoint. onCreate wires the adapter's accept and deny callbacks
 * to accept() and deny(). It then renders the response saved from the previous fetch and calls
 * fetchRequests(). A successful fetch is rendered by processRequestsResponse() and saved under the
 * same key for the next launch. The adapter shares the requests list, which
 * processRequestsResponse() clears and refills before notifying the adapter, and failed accept or
 * deny calls open a dialog whose retry button reissues the same call.
 */
package com.melrevel.Activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.melrevel.R;
import com.melrevel.Util.CommonUtils;
import com.melrevel.model.Person;

import app.adapter.FriendRequestAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

import ui.toast.styled.StyledToast;

public class FriendRequestsActivity extends AppCompatActivity {

    /**
     * Backing list handed to the adapter in onCreate. processRequestsResponse() mutates this same
     * instance rather than replacing it, and the final modifier keeps the adapter and the activity
     * pointing at one list.
     */
    private final ArrayList<Person> requests = new ArrayList<>();
    String logTag = "..." + SearchFriendsActivity.class.getSimpleName();
    RecyclerView requestsList;
    RelativeLayout errorLayout;
    ProgressBar progressBar;
    FriendRequestAdapter requestsAdapter;

    //sends a request to accept a friend request
    public void accept(final Person person) {
        Toast.makeText(getBaseContext(), "Wait a a bit!", Toast.LENGTH_SHORT).show();
        // The sender's email goes in from_email and the signed-in user's email in me.
        // request_action and accept are bare flags with no values, and the email values are
        // appended to the URL as they are.
        String url = "https://backend.example/social/friends.php?"
                + "request_action"
                + "&accept"
                + "&from_email=" + person.getEmail()
                + "&me=" + CommonUtils.getUserEmail(getBaseContext());
        // A new Volley queue is created for each call. The success handler never reads the
        // response body, so any reply Volley counts as a success shows the accepted toast. The
        // list is not reloaded here, so the person stays shown until the next fetch.
        Volley.newRequestQueue(getBaseContext()).add(new StringRequest(Request.Method.GET, url,
                response -> onRequestAccepted(person, response),
                error -> showAcceptError(person, error)));
    }

    private void onRequestAccepted(Person person, String response) {
        Toast.makeText(getBaseContext(), "Successfully accepted " + person.getName() + "'s request", Toast.LENGTH_LONG).show();
    }

    /**
     * Retry calls accept() again, which shows the waiting toast and queues a fresh request. If
     * that request fails too, another dialog opens, so the user can retry any number of times.
     */
    private void showAcceptError(final Person person, VolleyError error) {
        new MaterialAlertDialogBuilder(this)
                .setTitle("Error")
                .setMessage("Could not accept friend request")
                .setPositiveButton("retry", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        accept(person);
                        // The new request is already queued, so closing the dialog afterwards does
                        // not cancel it.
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

    //sends a request to deny a friend request
    public void deny(final Person person) {
        Toast.makeText(getBaseContext(), "loadind...", Toast.LENGTH_SHORT).show();
        // Same URL shape as accept(), with the deny flag in place of accept.
        String url = "https://backend.example/social/friends.php?"
                + "request_action"
                + "&deny"
                + "&from_email=" + person.getEmail()
                + "&me=" + CommonUtils.getUserEmail(getBaseContext());
        Volley.newRequestQueue(getBaseContext()).add(new StringRequest(Request.Method.GET, url,
                response -> onRequestDenied(person, response),
                error -> showDenyError(person, error)));
    }

    private void onRequestDenied(Person person, String response) {
        Toast.makeText(getBaseContext(), "Denied " + person.getName() + "'s request", Toast.LENGTH_LONG).show();
    }

    /**
     * Mirrors showAcceptError(): retry reissues deny() for the same person and cancel only closes
     * the dialog.
     */
    private void showDenyError(final Person person, VolleyError error) {
        new MaterialAlertDialogBuilder(this)
                .setTitle("Error")
                .setMessage("Could not deny friend request")
                .setPositiveButton("retry", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deny(person);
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

    //request to fetch friend requests
    public void fetchRequests() {
        // The progress bar stays visible until either onRequestsLoaded() or onRequestsError()
        // hides it.
        progressBar.setVisibility(View.VISIBLE);
        long time = System.currentTimeMillis();
        // The current millisecond time is appended, so two fetches in a row never send the same
        // URL.
        final String url = "https://backend.example/social/friends.php?" + "fetchall"
                + "&requests"
                + "&email=" + CommonUtils.getUserEmail(getBaseContext())
                + "&time=" + time;
        // The URL is passed to the success handler only so that it can be logged next to the
        // response.
        Volley.newRequestQueue(getBaseContext()).add(new StringRequest(Request.Method.GET, url,
                response -> onRequestsLoaded(url, response),
                error -> onRequestsError(error)));
    }

    //handler for when the request is successful
    private void onRequestsLoaded(String url, String response) {
        Log.d(logTag, "fetch requests response!!: " + response + " With URL: " + url);
        progressBar.setVisibility(View.GONE);
        // The response is rendered first and then saved under RESPONSE_KEY_FRIEND_REQUESTS. The
        // next onCreate reads that key to show these requests before its own fetch returns.
        processRequestsResponse(response);
        CommonUtils.saveResponse(getBaseContext(), "RESPONSE_KEY_FRIEND_REQUESTS", response);
    }

    //handler for when the request fails
    private void onRequestsError(VolleyError error) {
        // On failure the list keeps whatever the saved response rendered in onCreate, and only an
        // error toast is added.
        progressBar.setVisibility(View.GONE);
        Log.e(logTag, "fetch people error: " + error.toString());
        StyledToast.error(getBaseContext(), getString(R.string.unexpected_network_error), Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_requests);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        errorLayout = findViewById(R.id.layout_error);
        // The error layout starts hidden. processRequestsResponse() decides whether it shows,
        // based on the response it gets.
        errorLayout.setVisibility(View.GONE);
        Log.e(logTag, "visibility" + errorLayout.getVisibility());

        Button tryAgain = findViewById(R.id.btn_empty);
        // The retry button inside the error layout is hidden, so the layout acts only as an
        // empty-state message.
        tryAgain.setVisibility(View.GONE);

        //message shown when there are no friend requests
        TextView errorDesc = findViewById(R.id.error_desc);
        // Because this text replaces the layout's description, the error layout reads as "no
        // friend requests" whenever it is shown.
        errorDesc.setText(getString(R.string.no_friend_requests));

        progressBar = findViewById(R.id.progress_people);
        // The progress bar is shown here and again in fetchRequests(), and only the fetch handlers
        // hide it.
        progressBar.setVisibility(View.VISIBLE);
        //initialize views
        requestsList = findViewById(R.id.list_people);
        requestsList.setVisibility(View.VISIBLE);


        requestsList.setLayoutManager(new LinearLayoutManager(getBaseContext()));
        // The adapter receives the shared requests list, so later clear-and-refill calls reach it
        // through notifyDataSetChanged().
        requestsAdapter = new FriendRequestAdapter(getBaseContext(), requests);
        //set request action listeners
        requestsAdapter.setListener(new FriendRequestAdapter.FriendRequestListener() {
            @Override
            public void onAccept(Person person) {
                accept(person);
            }

            @Override
            public void onDeny(Person person) {
                deny(person);
            }
        });
        // The adapter must be attached before the saved response is processed below, because
        // processing notifies this adapter.
        requestsList.setAdapter(requestsAdapter);

        //show the last saved response first
        final String lastSavedResponse = CommonUtils.readSavedValue(getBaseContext(), "RESPONSE_KEY_FRIEND_REQUESTS");
        // The cached response renders immediately, and the fresh fetch then overwrites both the
        // list and the saved value when it succeeds.
        processRequestsResponse(lastSavedResponse);
        //then fetch fresh requests
        fetchRequests();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow, enabled in onCreate, arrives as android.R.id.home and simply
        // closes this screen.
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    //loads requests from response and populates the list
    void processRequestsResponse(String response) {
        //reset the adapter data
        requests.clear();
        //check if the value is null
        if (response == null) {
            // A null response shows the no-requests layout in place of the list.
            Log.d(logTag, "processPeopleResponse() no requests: " + response);
            //show the error layout and hide the list
            errorLayout.setVisibility(View.VISIBLE);
            requestsList.setVisibility(View.GONE);
            return;
        }
        //check if the response is too short to hold any requests
        if (response.length() <= 6) {
            //show the error layout and hide the list
            Log.d(logTag, "processPeopleResponse() no requests: " + response);
            // Any reply of six characters or fewer counts as empty. For example, "[]" has length
            // 2, so it shows the no-requests layout without being parsed.
            errorLayout.setVisibility(View.VISIBLE);
            requestsList.setVisibility(View.GONE);
            return;
        }
        //if we reach here, then there are some results
        Log.d(logTag, "processPeopleResponse() some requests: " + response);
        //show the list and hide the error layout
        errorLayout.setVisibility(View.GONE);
        // The visibility is switched before parsing, so a parse failure below can still hide the
        // list while the error layout stays hidden.
        requestsList.setVisibility(View.VISIBLE);
        //load request items from server response
        try {
            // Expects a JSON array of objects that each carry name, email and photo strings. A
            // missing key, or a reply that is not an array, jumps to the catch block.
            JSONArray jsonArray = new JSONArray(response);
            for (int i = 0; i < jsonArray.length(); i++) {
                requests.add(new Person(jsonArray.getJSONObject(i).getString("name"),
                        jsonArray.getJSONObject(i).getString("email"),
                        null,
                        jsonArray.getJSONObject(i).getString("photo")));
            }

            //hide the list if there is nothing to show
            if (requests.size() < 1) {
                // Reached when the reply passed the length check but holds no elements, such as an
                // array padded with whitespace. The list is hidden while the error layout stays
                // hidden.
                requestsList.setVisibility(View.GONE);
            }
            //notify adapter
            requestsAdapter.notifyDataSetChanged();
        } catch (JSONException e) {
            // Entries parsed before the failing element stay in requests, but the list view is
            // hidden and a toast reports the failure.
            Log.d(logTag, "json error processing group reponse: " + e.toString());
            requestsList.setVisibility(View.GONE);
            Toast.makeText(getBaseContext(), "There was an internal error. Please contact us for assistance", Toast.LENGTH_LONG).show();
        }
    }
}
