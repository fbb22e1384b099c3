/*
 * Shows the signed-in user's groups in a horizontal list and the selected group's posts below it,
 * with actions to open details, delete, post, create and discover groups. Data is shown from the
 * cache first: onViewCreated parses the saved groups response, then fetchMyGroups asks the server
 * and parseMyGroupsResponse rebuilds the groups list, selecting the first group once. Selecting a
 * group likewise parses that group's saved posts response before fetchPosts4Group replaces it with
 * fresh data. All requests share one lazily created Volley queue, and every callback does nothing
 * if the fragment has no context. Groups and posts responses are saved under keys that the next
 * load reads back, and a local broadcast receiver, registered in onCreate and released in
 * onDestroy, triggers a groups refetch.
 */
package com.melrevel.Fragment.SocialFragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.melrevel.Activity.CreateGroupPostActivity;
import com.melrevel.Activity.DiscoverGroupsActivity;
import com.melrevel.R;
import com.melrevel.Util.CommonUtils;
import com.melrevel.model.Group;
import com.melrevel.model.Post4Group;
import com.melrevel.view.ListItemDecoration;

import app.adapter.GroupListAdapter;
import app.adapter.GroupPostAdapter;
import app.fragments.CreateGroupDialog;
import app.fragments.GroupDetailsSheet;
import app.fragments.PostCommentsSheet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ui.toast.styled.StyledToast;

import org.json.JSONArray;
import org.json.JSONException;

public class GroupsFragment extends Fragment {
    /**
     * Tag used for every log line from this fragment.
     */
    String logTag = "..." + GroupsFragment.class.getSimpleName();

    /**
     * These lists are handed to the adapters by reference when the adapters are built, so the
     * parse methods clear and refill these same instances and then notify the adapter; assigning
     * new lists would detach them from the adapters.
     */
    private final ArrayList<Post4Group> posts = new ArrayList<>();
    private final ArrayList<Group> groups = new ArrayList<>();

    /**
     * Group whose header and posts are shown. It is set by a tap in the groups list or by the
     * first-group selection in parseMyGroupsResponse, and read by the header, the popup menu, the
     * post input and onActivityResult. It stays null until one of those happens.
     */
    Group selectedGroup;

    RecyclerView myGroupsList, groupPostsList;
    GroupListAdapter myGroupsAdapter;
    GroupPostAdapter postsAdapter;

    /**
     * Guards the first-group selection in parseMyGroupsResponse so that later groups refreshes
     * keep the current selection; onGroupDeleted clears it when the shown group is the one
     * deleted.
     */
    boolean initialGroupSelected = false;

    TextView notInGroupsText, noGroupPostsText;
    FrameLayout discoverGroupsButton, createGroupButton;
    TextView groupNameText, groupDetailText;
    RelativeLayout groupInfoLayout, noSelectedGroupLayout;
    LinearLayout groupContentLayout;
    EditText postContentInput;
    ImageView menuButton;
    ProgressBar loadingProgress;
    /**
     * Created by whichever fetch or delete runs first and reused by all of them; stopped in
     * onDestroy.
     */
    RequestQueue requestQueue;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LayoutInflater themedInflater = LayoutInflater.from(getContext());
        View v = themedInflater.inflate(R.layout.fragment_groups, container, false);

        // set group information head
        groupContentLayout = v.findViewById(R.id.group_content);
        noSelectedGroupLayout = v.findViewById(R.id.layout_no_selected_group);

        // The content area starts visible; parseMyGroupsResponse swaps it for the no-group layout
        // when the groups response is null or too short.
        groupContentLayout.setVisibility(View.VISIBLE);
        noSelectedGroupLayout.setVisibility(View.GONE);

        groupInfoLayout = v.findViewById(R.id.group_info);
        groupNameText = v.findViewById(R.id.txt_group_name);
        groupDetailText = v.findViewById(R.id.txt_group_detail);
        // Tapping the header opens the same details sheet as the menu's details item, built from
        // the selected group's fields.
        groupInfoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GroupDetailsSheet.newInstance(selectedGroup.getGroupName(), selectedGroup.getAdminNames(), selectedGroup.getGroupId(),
                                 selectedGroup.getCreatedTime(), selectedGroup.getDescription(), selectedGroup.getGroupPicture())
                        .show(getChildFragmentManager(), "dialog");
            }
        });

        // open popup menu
        menuButton = v.findViewById(R.id.menu_group_details);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                PopupMenu popupMenu = new PopupMenu(getContext(), menuButton);
                // The menu resource depends on whether the selected group's admin email equals the
                // signed-in user's email, so admins and other members get different menus.
                if(selectedGroup.getAdminEmail().equals(CommonUtils.getUserEmail(getContext())))
                    popupMenu.getMenuInflater().inflate(R.menu.menu_my_group_details, popupMenu.getMenu());
                else
                    popupMenu.getMenuInflater().inflate(R.menu.menu_other_group_details, popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                            if (item.getItemId() == R.id.group_details) {
                                    GroupDetailsSheet.newInstance(selectedGroup.getGroupName(), selectedGroup.getAdminNames(), selectedGroup.getGroupId(),
                                            selectedGroup.getCreatedTime(), selectedGroup.getDescription(), selectedGroup.getGroupPicture())
                                            .show(getChildFragmentManager(), "dialog");
                            }
                            else if (item.getItemId() == R.id.delete_group) {
                                deleteGroup();
                            } else
                                Log.e(logTag, "unspecified item in popup menu selected: " + item.getTitle());
                        // Returning true marks every item click as handled, including the unknown
                        // ones that are only logged.
                        return true;
                    }
                });
                popupMenu.show();
            }
        });

        noGroupPostsText = v.findViewById(R.id.no_group_posts_yet);
        noGroupPostsText.setVisibility(View.GONE);


        MaterialCardView pStatusCard = v.findViewById(R.id.card_post_to_group);
        postContentInput = v.findViewById(R.id.et_post_content);
        postContentInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Posting needs a target group, so a tap before any group is selected only shows a
                // toast.
                if (selectedGroup == null) {
                    Toast.makeText(getContext(), ".....make sure not null", Toast.LENGTH_LONG).show();
                    return;
                }
                Log.d(logTag,"group name: " + selectedGroup.getGroupName());
                Log.d(logTag,"group getGroupId: " + selectedGroup.getGroupId());
                Intent intent = new Intent(getContext(), CreateGroupPostActivity.class);
                intent.putExtra("GROUP_NAME", selectedGroup.getGroupName());
                intent.putExtra("GROUP_ID", selectedGroup.getGroupId());
                // Request code 1 is the value onActivityResult checks before it refetches this
                // group's posts when the post screen returns.
                startActivityForResult(intent, 1);
            }
        });


        loadingProgress = v.findViewById(R.id.progress_loading_posts);
        loadingProgress.setVisibility(View.VISIBLE);


        myGroupsList = v.findViewById(R.id.list_my_groups);
        groupPostsList = v.findViewById(R.id.list_group_posts);
        myGroupsList.setVisibility(View.GONE);
        groupPostsList.setVisibility(View.GONE);
        // Both lists stay hidden and the spinner shows until a parse method has data to display.
        loadingProgress.setVisibility(View.VISIBLE);
        // Groups scroll horizontally; posts use a default vertical layout.
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        myGroupsList.setLayoutManager(layoutManager);
        groupPostsList.setLayoutManager(new LinearLayoutManager(getContext()));
        groupPostsList.addItemDecoration(new ListItemDecoration(getActivity()));


        myGroupsAdapter = new GroupListAdapter(getContext(), groups);
        myGroupsAdapter.setClickListener(new GroupListAdapter.GroupClickListener() {
            @Override
            public void onGroupClick(Group group) {
                // Shows the tapped group's cached posts at once, read from the key that
                // onPostsResponse writes, and then fetchPosts4Group replaces them when the server
                // answers. For group id 42, both steps use RESPONSE_KEY_POSTS_4_GROUP_42.
                selectedGroup = group;
                groupNameText.setText(group.getGroupName());
                groupDetailText.setText(selectedGroup.getDescription());

                // load currently saved data
                String prevFeedResponse = CommonUtils.readSavedValue(getContext(), "RESPONSE_KEY_POSTS_4_GROUP_" + group.getGroupId());
                parsePostsResponse(prevFeedResponse);

                // load new fetched data later
                fetchPosts4Group(group.getGroupId());
            }
        });
        postsAdapter = new GroupPostAdapter(getContext(), posts);
        postsAdapter.setClickListener(new GroupPostAdapter.PostClickListener() {
            @Override
            public void onPostClick(String postId) {
                // Each post tap opens a comments sheet for that post id in the child fragment
                // manager.
                PostCommentsSheet commentsSheet = PostCommentsSheet.newInstance(postId);
                commentsSheet.show(getChildFragmentManager(), "dialog");
            }
        });
        myGroupsList.setAdapter(myGroupsAdapter);
        groupPostsList.setAdapter(postsAdapter);
        notInGroupsText = v.findViewById(R.id.not_in_any_groups);
        notInGroupsText.setVisibility(View.GONE);

        createGroupButton = v.findViewById(R.id.create_group);
        discoverGroupsButton = v.findViewById(R.id.discover_groups);
        createGroupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CreateGroupDialog createGroupDialog = CreateGroupDialog.newInstance();
                createGroupDialog.show(getChildFragmentManager(),
                        CreateGroupDialog.class.getSimpleName());
            }
        });
        discoverGroupsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // switch to the activity where users can discover groups
                Log.d(logTag, "switching to discover");
                startActivity(new Intent(getContext(), DiscoverGroupsActivity.class));
            }
        });
        return v;
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String storedGroups = CommonUtils.readSavedValue(getContext(), "RESPONSE_KEY_MY_GROUPS");
        // The views and adapters exist by now because onCreateView has returned. The cached groups
        // render first, and fetchMyGroups then refreshes them from the server.
        parseMyGroupsResponse(storedGroups);
        fetchMyGroups();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate so that the receiver no longer refers to this
        // fragment after it is destroyed.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(groupCreatedReceiver);
        // Stopping the queue halts its dispatchers, so queued requests are not sent after the
        // fragment is destroyed.
        if (requestQueue != null) requestQueue.stop();
    }


    // refreshes my groups when a group has been created
    BroadcastReceiver groupCreatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(logTag,"myBroadcastReceiver recived: " + intent.getAction());
            // Only the group-created action reloads the groups list; a current selection is kept
            // because initialGroupSelected stays true.
            if (intent.getAction().equals("ACTION_CREATED_GROUP")) {
                fetchMyGroups();
            }
        }
    };


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Listens on the app-local broadcast bus for the group-created action only; unregistered
        // in onDestroy.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(groupCreatedReceiver, new IntentFilter("ACTION_CREATED_GROUP"));
    }


    // delete a group ---
    public void deleteGroup(){

        loadingProgress.setVisibility(View.VISIBLE);

        // Captures the group now, so both callbacks report on the group that was deleted even if
        // the user selects another group while the request is in flight.
        Group groupToDelete = selectedGroup;
        Toast.makeText(getContext(), getString(R.string.deleting_group), Toast.LENGTH_SHORT).show();

        // The group id and the URL-encoded email travel in the query string; getParams returns an
        // empty map, so the POST body carries no form fields.
        String url = "https://social-backend.example/social/groups.php?delete" +
                "&groupid=" + selectedGroup.getGroupId() +
                "&email=" + Uri.encode(CommonUtils.getUserEmail(getContext()));
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(getContext());
        Request<String> stringRequest = new StringRequest(Request.Method.POST, url,
                response -> onGroupDeleted(groupToDelete, response),
                error -> onDeleteGroupError(groupToDelete, error)) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                return params;
            }
        };

        // 30-second timeout with one retry. Volley adds timeout × multiplier on each retry, so the
        // second attempt waits 60 seconds.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1));
        requestQueue.add(stringRequest);
    }
    private void onGroupDeleted(Group selectedGroup, String response) {
        // A response can arrive after the fragment is detached, when its context and views are
        // gone, so it is dropped.
        if (getContext() == null) return;
        loadingProgress.setVisibility(View.GONE);
        Log.d(logTag, "deleteGroup() response: " + response);

        // fetch new groups to reflect deleted group; if it was the one shown, the first group is shown instead
        if (this.selectedGroup == selectedGroup) initialGroupSelected = false;
        fetchMyGroups();

        // show a dialog signifying outcome to user
        try {
            // Not cancelable, so only the Close button dismisses the success dialog.
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity())
                    .setCancelable(false)
                    .setTitle(getString(R.string.title_successful))
                    .setMessage("Successfully deleted the group " + " \"" + selectedGroup.getGroupName() + "\"")
                    .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            builder.show();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }
    private void onDeleteGroupError(Group selectedGroup, VolleyError error) {

        // Everything, including hiding the spinner, is skipped once the fragment has no context.
        if (getContext() != null) {
            loadingProgress.setVisibility(View.GONE);
            Log.e(logTag, "deleteGroup()" + error.toString());
            // The user sees both a generic network toast and a dialog naming the group that could
            // not be deleted.
            StyledToast.makeToast(getContext(), getString(R.string.unexpected_network_error), Toast.LENGTH_LONG).show();
            // show a dialog signifying outcome to user
            try {
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity())
                        .setTitle(getString(R.string.error_title))
                        .setMessage("Could not delete the group \"" + selectedGroup.getGroupName() + "\"")
                        .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                builder.show();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }






    // fetch my groups for horizontal scrollview ----
    public void fetchMyGroups() {
        if (getContext() == null) return;

        // The email comes from the "login" preferences under userEmail and is URL-encoded into the
        // query.
        SharedPreferences prefs = getContext().getSharedPreferences("login", Context.MODE_PRIVATE);
        String email = prefs.getString("userEmail", null);

        String url = "https://social-backend.example/social/groups.php?mygroups" + "&email=" + Uri.encode(email);
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(getContext());
        Request<String> stringRequest = new StringRequest(Request.Method.POST, url,
                response -> onMyGroupsResponse(response),
                error -> onMyGroupsError(error)) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                return params;
            }
        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1));
        requestQueue.add(stringRequest);
    }
    private void onMyGroupsResponse(String response) {
        if (getContext() == null) return;
        Log.d(logTag, "fetchMyGroups response: " + response);
        // Parsing happens before saving, so the saved value is the last raw response from the
        // server, which onViewCreated reads on the next load.
        parseMyGroupsResponse(response); // parse to groups list

        CommonUtils.saveResponse(getContext(), "RESPONSE_KEY_MY_GROUPS", response);
    }
    private void onMyGroupsError(VolleyError error) {
        if (getContext() != null) {
            // On failure, the groups already shown, from the cache or an earlier fetch, stay on
            // screen.
            Log.e(logTag, "fetchMyGroups" + error.toString());
            StyledToast.makeToast(getContext(), getString(R.string.unexpected_network_error), Toast.LENGTH_LONG).show();
        }
    }


    // fetch posts for group----
    public void fetchPosts4Group(String groupId ){

        // Shows the spinner for this fetch; onPostsResponse and onPostsError hide it.
        loadingProgress.setVisibility(View.VISIBLE);

        SharedPreferences prefs = getActivity().getSharedPreferences("login", Context.MODE_PRIVATE);
        String email = prefs.getString("userEmail", null);

        // Only the group id is sent, appended without URL encoding.
        String url = "https://social-backend.example/social/groups.php?fetchall&groupid=" + groupId ;
        Log.d(logTag, "Url for fetching posts 4 group: " + url);
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(getContext());
        Request<String> stringRequest = new StringRequest(Request.Method.POST, url,
                response -> onPostsResponse(groupId, response),
                error -> onPostsError(error)) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String>  params = new HashMap<String, String>();
                return params;
            }
        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1));
        requestQueue.add(stringRequest);
    }
    private void onPostsResponse(String selectedGroupId, String response) {
        if (getContext() == null) return;
        Log.d(logTag, "group posts response: " + response);
        loadingProgress.setVisibility(View.GONE);
        parsePostsResponse(response);
        // Uses the same prefix-plus-id key that the group-click and first-group paths read back.
        CommonUtils.saveResponse(getContext(), "RESPONSE_KEY_POSTS_4_GROUP_" + selectedGroupId, response);
    }
    private void onPostsError(VolleyError error) {
        if (getContext() != null) {
            Log.e(logTag, "fetchPosts4Group" + error.toString());
            // Posts already shown, cached or fetched earlier, are left as they are.
            loadingProgress.setVisibility(View.GONE);
        }
    }
    void parsePostsResponse(String response) {

        // clear existing posts in preparation to add new ones
        posts.clear();
        // Notifying right after clearing keeps the adapter's count in step with the emptied list,
        // even when the response is then skipped.
        postsAdapter.notifyDataSetChanged();

        // A null response or one of six characters or fewer counts as no data: the list stays
        // empty, and the visibility of the list and the no-posts text is not changed. For example,
        // a first load with nothing cached passes null and only clears the posts.
        if (response != null && response.length() > 6) {
            JSONArray jsonArray;
            try {

                jsonArray = new JSONArray(response);
                for (int i = 0; i < jsonArray.length(); i++) {
                    // Each element must hold every key read here, or getString throws a
                    // JSONException that ends parsing at that element. The fourth constructor
                    // argument is always null.
                    Post4Group post = new Post4Group(
                            jsonArray.getJSONObject(i).getString("names"),
                            jsonArray.getJSONObject(i).getString("post"),
                            jsonArray.getJSONObject(i).getString("groupname"),
                            null,
                            jsonArray.getJSONObject(i).getString("postid"),
                            jsonArray.getJSONObject(i).getString("email"),
                            jsonArray.getJSONObject(i).getString("time"),
                            jsonArray.getJSONObject(i).getString("comments"),
                            jsonArray.getJSONObject(i).getString("likes"),
                            jsonArray.getJSONObject(i).getString("groupid"),
                            jsonArray.getJSONObject(i).getString("img_server_url")
                            );
                    posts.add(post);
                }

                postsAdapter.notifyDataSetChanged();
                // A parsed array with no elements shows the no-posts text in place of the list.
                if (jsonArray.length() >= 1) {
                    noGroupPostsText.setVisibility(View.GONE);
                    groupPostsList.setVisibility(View.VISIBLE);
                } else {
                    noGroupPostsText.setVisibility(View.VISIBLE);
                    groupPostsList.setVisibility(View.GONE);
                }
            } catch (JSONException e) {
                // Bad JSON is logged along with the raw response; visibility is not changed.
                Log.e(logTag, "json error processing group reponse: " + e.toString() + " for response: " + response);
            }
        }
    }


    void parseMyGroupsResponse(String response) {

        // Cleared on every call, so the list holds only what this response supplies.
        groups.clear(); // clear old data

        // Uses the same six-character threshold as parsePostsResponse. For example, the
        // empty-array response "[]" has length 2 and takes the else branch, which shows the
        // no-selected-group layout.
        if (response != null && response.length() >6) {

            Log.d(logTag, "processMyGroupsResponse() showing groups layout with response: " + response);
            // A usable response brings the group content back in case an earlier short response
            // hid it.
            groupContentLayout.setVisibility(View.VISIBLE);
            noSelectedGroupLayout.setVisibility(View.GONE);

            JSONArray jsonArray;
            try {

                jsonArray = new JSONArray(response);
                for (int i = 0; i < jsonArray.length(); i++) {
                    // Each element needs all eight keys; a missing one throws and lands in the
                    // catch below.
                    Group myGroup = new Group(
                            jsonArray.getJSONObject(i).getString("groupid"),
                            jsonArray.getJSONObject(i).getString("group_name"),
                            jsonArray.getJSONObject(i).getString("group_img_src"),
                            jsonArray.getJSONObject(i).getString("admin_email"),
                            jsonArray.getJSONObject(i).getString("description"),
                            jsonArray.getJSONObject(i).getString("created_time"),
                            jsonArray.getJSONObject(i).getString("admin_names"),
                            jsonArray.getJSONObject(i).getString("privacy")
                            );
                    groups.add(myGroup);
                }
                myGroupsList.setVisibility(View.VISIBLE);
                notInGroupsText.setVisibility(View.GONE);
                myGroupsAdapter.notifyDataSetChanged();

                // load our already saved data, only on first launch
                if (!initialGroupSelected) {
                    String groupId =  groups.get(0).getGroupId();

                    // Fresh posts are requested first. Their response is delivered later on the
                    // main thread, after the cached posts parsed below are already shown, and it
                    // replaces them.
                    fetchPosts4Group(groupId);

                    Log.d(logTag, "Active group: " + groups.get(0).getGroupName());
                    selectedGroup = groups.get(0);
                    initialGroupSelected = true;

                    String prevFeedResponse = CommonUtils.readSavedValue(getContext(), "RESPONSE_KEY_POSTS_4_GROUP_" + selectedGroup.getGroupId());
                    parsePostsResponse(prevFeedResponse);

                    groupNameText.setText(selectedGroup.getGroupName());
                    groupDetailText.setText(selectedGroup.getDescription());
                }

            } catch (JSONException e) {
                Log.d(logTag, "json error processing group reponse: " + e.toString());

                // Groups parsed before the error stay in the backing list, but the list view is
                // hidden and the not-in-groups text is shown.
                myGroupsList.setVisibility(View.GONE);
                notInGroupsText.setVisibility(View.VISIBLE);
            }
        } else {
            Log.d(logTag, "processMyGroupsResponse() showing no groups layout with reposponse: [" + response + "]");
            // set visibility values
            groupContentLayout.setVisibility(View.GONE);
            noSelectedGroupLayout.setVisibility(View.VISIBLE);
            myGroupsAdapter.notifyDataSetChanged();
        }
    }


    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Refetches the selected group's posts after the post screen closes, whatever its result
        // code.
        if (requestCode == 1) {
            fetchPosts4Group(selectedGroup.getGroupId());
        }
    }
}
