/*
 * Shows another user's social profile, identified by the "email" and "name" intent extras, and
 * lets the logged-in user act on it. onCreate binds the views, stores both extras in fields and
 * calls loadProfileData, which sends three Volley GET requests whose responses fill the country
 * line, a horizontal friends strip and a four-column group grid. Taps send a friend request, open
 * a bottom sheet that fetches the friends list again, or open a chat. openChat chains Firebase
 * Realtime Database reads on the Users node, writes a contact entry for each side under Contacts,
 * and starts ChatsActivity. The logged-in email always comes from the "login" shared preferences
 * under the key "userEmail".
 */
package com.melrevel.Activity.Social;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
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

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.melrevel.Activity.Social.DataModel.SocialGroupsList;
import com.melrevel.Activity.Social.DataModel.SocialProfileFriendsList;
import com.melrevel.Activity.Social.adapters.ProfileFriendsAdapter;
import com.melrevel.Activity.Social.adapters.GroupsAdapter;
import com.melrevel.Activity.Social.adapters.FindFriendsAdapter;
import com.melrevel.R;
import com.melrevel.Util.ApiUrls;

import cc.cloudist.acplibrary.ACProgressFlower;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Profile screen for one user, with the friend-request, friends-list and chat actions reached from
 * its header and buttons.
 */
public class SocialProfileActivity extends AppCompatActivity {

    private AppBarLayout appBarLayout;
    private Toolbar toolbar;
    private TextView profileNameText, otherDetailsText;
    private ProgressBar userDataProgressBar;
    private LinearLayout friendRequestLayout;
    /**
     * Its text, "Friends(n)", also acts as state: the show-all button reads it back to decide
     * whether to open the sheet.
     */
    private TextView friendsNumberText;
    private ProgressBar friendsProgressBar;
    private RecyclerView profileFriendsRecycler;
    ImageView addFriendIcon;
    /**
     * Created once in onCreate. showAllFriends replaces its content view on each call, so the
     * recycler and progress fields below always point at the latest inflated sheet.
     */
    BottomSheetDialog allFriendsSheet;
    RecyclerView allFriendsRecycler;
    private ProgressBar allFriendsProgressBar;
    private MaterialButton showAllFriendsButton;
    private LinearLayout messageFriendsLayout;
    private LinearLayout becomeFriendsLayout;
    private TextView becomeFriendsText;
    /**
     * Profile user's email and display name, read once from the launching intent; every URL,
     * query, contact record and label in this class is built from them.
     */
    String userEmail,userName;
    private TextView groupsNumberText;
    private LinearLayout profileGroupsLayout;
    private RecyclerView profileGroupsRecycler;
    private ProgressBar groupsProgressBar;
    private TextView addFriendRequestText;
    private ProgressBar addFriendProgressBar;
    /**
     * Root of the chat database. openChat reads the Users node and writes the Contacts node
     * beneath it.
     */
    DatabaseReference rootDatabaseReference;
    /**
     * Built once in onCreate and reused: openChat shows it first and dismisses it when a lookup
     * finds no user or just before the chat screen starts.
     */
    ACProgressFlower chatProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_social_profile);

        appBarLayout = findViewById(R.id.abl_profile);
        toolbar = findViewById(R.id.toolbar);
        // The action bar's own title is turned off so that only the collapsing toolbar decides
        // what title appears.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        profileNameText = findViewById(R.id.tv_profile_name);
        otherDetailsText = findViewById(R.id.tv_user_other_details);
        userDataProgressBar = findViewById(R.id.pb_user_data);
        friendRequestLayout = findViewById(R.id.ll_send_friend_request);
        friendsNumberText = findViewById(R.id.tv_friends_number);
        friendsProgressBar = findViewById(R.id.pb_load_friends);
        showAllFriendsButton = findViewById(R.id.bt_show_all_friends);
        messageFriendsLayout = findViewById(R.id.ll_message_friends);
        becomeFriendsLayout = findViewById(R.id.ll_become_friends);
        becomeFriendsText = findViewById(R.id.tv_become_friends);
        groupsNumberText = findViewById(R.id.tv_groups_number);
        profileGroupsLayout = findViewById(R.id.ll_profile_groups);
        profileGroupsRecycler = findViewById(R.id.rv_profile_groups);
        groupsProgressBar = findViewById(R.id.pb_load_groups);
        addFriendRequestText = findViewById(R.id.tv_add_friend_request);
        addFriendProgressBar = findViewById(R.id.pb_add_friend);
        addFriendIcon = findViewById(R.id.iv_add_friend);
        // Uses the database instance at this explicit URL rather than the app's default instance;
        // openChat relies on this reference for both reads and writes.
        rootDatabaseReference = FirebaseDatabase.getInstance("https://chat-db.example/").getReference();

        //Chat progress dialog
        ACProgressFlower.Builder progressBuilder = new ACProgressFlower.Builder(this);
        progressBuilder.direction(100);
        progressBuilder.themeColor(Color.WHITE);
        progressBuilder.text("Preparing Chat...");
        progressBuilder.textColor(Color.WHITE);
        progressBuilder.fadeColor(Color.TRANSPARENT);
        // Blocks the screen with "Preparing Chat..." while the chained Firebase lookups in
        // openChat run.
        chatProgressDialog = progressBuilder.build();

        // The caller must supply both extras. userEmail keys every request and query, and userName
        // is used for labels and for the contact record saved in openChat.
        userEmail = getIntent().getStringExtra("email");
        userName = getIntent().getStringExtra("name");

        profileNameText.setText(userName);
        // Prompt shown only when the friends response comes back empty; loadProfileData makes it
        // visible in that case.
        becomeFriendsText.setText("Become "+Html.fromHtml("<strong>"+userName+"</strong>")+"'s first Friend");

        allFriendsSheet = new BottomSheetDialog(this);

        CollapsingToolbarLayout collapsingToolbar = findViewById(R.id.ctbl_profile);

        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // verticalOffset runs from 0 (fully expanded) down to minus the total scroll
                // range. For example, with a range of 300 the sum is 0 only at offset -300, so the
                // name shows only when the bar is fully collapsed. At every other offset the title
                // is set to a single space.
                if ((appBarLayout.getTotalScrollRange() + verticalOffset) == 0) {
                    collapsingToolbar.setTitle(userName);
                    collapsingToolbar.setCollapsedTitleTextColor(Color.WHITE);
                } else {
                    collapsingToolbar.setTitle(" ");
                }
            }
        });

        // The navigation icon closes this screen and returns to the caller.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Fires the three profile requests. Each response updates its own views, so the order in
        // which they arrive does not matter.
        loadProfileData();

        // This button and the "become first friend" layout below both trigger the same request.
        friendRequestLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendFriendRequest();
            }
        });

        showAllFriendsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Compares against the exact text that loadProfileData writes for an empty list.
                // Until that response arrives, the label holds whatever the layout set, so the
                // sheet opens unless the label already reads "Friends(0)".
                if(friendsNumberText.getText().toString().contentEquals("Friends(0)")){
                    Toast.makeText(getApplicationContext(),"No friends to be viewed",Toast.LENGTH_LONG).show();
                }else{
                    showAllFriends();
                }
            }
        });

        messageFriendsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Start Chat w user
                openChat();
            }
        });

        becomeFriendsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendFriendRequest();
            }
        });
    }

    /**
     * A new request queue is created on each call, and the three requests are added at the end.
     * The friends and groups lists are local to this call and are captured by their listeners, so
     * a second call builds fresh lists instead of adding to old ones.
     */
    public void loadProfileData(){
        RequestQueue requestQueue = Volley.newRequestQueue(getApplicationContext());

        String profile_data_url = ApiUrls.PROFILE_DATA_URL + userEmail;
        String profile_friend_url = ApiUrls.PROFILE_FRIENDS_URL+ userEmail;
        String profile_groups_url = ApiUrls.PROFILE_GROUPS_URL+userEmail;

        StringRequest userStringRequest = new StringRequest(Request.Method.GET, profile_data_url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("User Data",response);
                try {

                    // The body must be a JSON array of user objects. When it holds more than one
                    // element, the last one's country wins. A missing "country" key throws
                    // JSONException, which is only logged, and the progress bar then stays
                    // visible.
                    JSONArray jsonArray = new JSONArray(response);
                    for (int i = 0; i < jsonArray.length(); i++) {

                        JSONObject userJson = jsonArray.getJSONObject(i);

                        String user_country = userJson.getString("country");
                        Log.d("Country",user_country);

                        // org.json's getString turns a JSON null into the text "null", so that
                        // text is treated the same as an empty string. For example, "Kenya" gives
                        // "Lives in Kenya", while null hides the line. The progress bar is hidden
                        // in both branches.
                        if(!TextUtils.isEmpty(user_country) && !"null".equals(user_country)){
                            otherDetailsText.setText("Lives in "+user_country);
                            otherDetailsText.setVisibility(View.VISIBLE);
                            userDataProgressBar.setVisibility(View.GONE);
                        }else {
                            otherDetailsText.setVisibility(View.GONE);
                            userDataProgressBar.setVisibility(View.GONE);
                        }
                    }
                } catch (JSONException e) {
                    Log.d("Show Comments error ", e.toString());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Error",error.toString());
            }
        });

        ArrayList<SocialProfileFriendsList> profileFriendsList = new ArrayList<>();

        StringRequest friendsStringRequest = new StringRequest(Request.Method.GET, profile_friend_url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("Friends Data",response);
                try {

                    JSONArray jsonArray = new JSONArray(response);
                    // The count is the array length, e.g. three elements give "Friends(3)". The
                    // show-all click handler later compares this label with "Friends(0)".
                    String friendnumbers = String.valueOf(jsonArray.length());
                    friendsNumberText.setText("Friends("+friendnumbers+")");
                    // An empty list shows the "become first friend" prompt and relabels the
                    // show-all button. The progress bar is then hidden by the else branch further
                    // down.
                    if(friendnumbers.contentEquals("0")){
                        becomeFriendsLayout.setVisibility(View.VISIBLE);
                        showAllFriendsButton.setText("0 Friends");
                    }
                    for (int i = 0; i < jsonArray.length(); i++) {

                        JSONObject friend_json = jsonArray.getJSONObject(i);

                        SocialProfileFriendsList socialProfileFriendsList = new SocialProfileFriendsList();
                        socialProfileFriendsList.profile_image = friend_json.getString("photo");
                        socialProfileFriendsList.profile_name = friend_json.getString("name");
                        socialProfileFriendsList.profile_email = friend_json.getString("email");

                        profileFriendsList.add(socialProfileFriendsList);
                    }

                    if(!profileFriendsList.isEmpty()) {

                        // The recycler is only looked up and configured when there is at least one
                        // friend, and it scrolls horizontally as a strip under the header.
                        profileFriendsRecycler = findViewById(R.id.rv_profile_friends);
                        profileFriendsRecycler.setHasFixedSize(true);
                        profileFriendsRecycler.setItemViewCacheSize(20);
                        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext(),
                                LinearLayoutManager.HORIZONTAL, false);
                        profileFriendsRecycler.setLayoutManager(layoutManager);
                        ProfileFriendsAdapter profileFriendsAdapter = new ProfileFriendsAdapter(getApplicationContext(), profileFriendsList);

                        // The progress bar is hidden before the adapter is attached, so the strip
                        // replaces the spinner as soon as items bind.
                        friendsProgressBar.setVisibility(View.GONE);
                        profileFriendsRecycler.setAdapter(profileFriendsAdapter);

                    }else{
                        //Element is empty
                        friendsProgressBar.setVisibility(View.GONE);
                    }

                } catch (JSONException e) {
                    Log.d("Show friends error ", e.toString());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Error",error.toString());
            }
        });

        // Filled by the groups listener. A body that fails to parse leaves it empty and the groups
        // progress bar showing.
        ArrayList<SocialGroupsList> socialGroupsList = new ArrayList<>();

        StringRequest groupsStringRequest = new StringRequest(Request.Method.GET, profile_groups_url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("Groups Data",response);
                try {
                    // This exact body is treated as "no groups" and hides the whole section
                    // without parsing. Any other body must be a JSON array, or JSONException is
                    // thrown and logged.
                    if(response.contentEquals("null{}")){
                        groupsNumberText.setText("Groups(0)");
                        profileGroupsLayout.setVisibility(View.GONE);
                    }else {
                        profileGroupsLayout.setVisibility(View.VISIBLE);
                        JSONArray jsonArray = new JSONArray(response);
                        String group_numbers = String.valueOf(jsonArray.length());
                        // As with friends, the count is the array length, e.g. five elements give
                        // "Groups(5)".
                        groupsNumberText.setText("Groups("+group_numbers+")");
                        for (int i = 0; i < jsonArray.length(); i++) {

                            JSONObject groups_json = jsonArray.getJSONObject(i);

                            SocialGroupsList groupsList = new SocialGroupsList();
                            groupsList.group_id = groups_json.getString("groupid");
                            groupsList.group_name = groups_json.getString("group_name");
                            groupsList.group_img = groups_json.getString("group_img_src");

                            socialGroupsList.add(groupsList);
                        }

                        if (!socialGroupsList.isEmpty()) {

                            profileGroupsRecycler.setHasFixedSize(true);
                            profileGroupsRecycler.setItemViewCacheSize(20);
                            // Nested scrolling is turned off so this grid does not handle nested
                            // scrolling itself and moves with the page instead.
                            profileGroupsRecycler.setNestedScrollingEnabled(false);
                            // Four columns per row, so for example six groups lay out as a row of
                            // four followed by a row of two.
                            GridLayoutManager layoutManager = new GridLayoutManager(getApplicationContext(), 4);
                            profileGroupsRecycler.setLayoutManager(layoutManager);
                            GroupsAdapter groupsAdapter = new GroupsAdapter(getApplicationContext(), socialGroupsList);
                            groupsProgressBar.setVisibility(View.GONE);
                            profileGroupsRecycler.setAdapter(groupsAdapter);

                        } else {
                            //Element is empty
                            groupsProgressBar.setVisibility(View.GONE);
                        }
                    }

                } catch (JSONException e) {
                    Log.d("Show groups error ", e.toString());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Error",error.toString());
            }
        });


        // All three requests go on the same queue. Because each listener touches only its own
        // views, the order of the responses does not matter.
        requestQueue.add(userStringRequest);
        requestQueue.add(friendsStringRequest);//To load friends
        requestQueue.add(groupsStringRequest);//To load groups

    }

    /**
     * Sends the request from the logged-in user to this profile's user over a GET URL. On success
     * it swaps the button's label and icon to the sent state.
     */
    public void sendFriendRequest(){

        //Send a friend request from the logged-in user to this profile
        SharedPreferences sharedPreferences = getSharedPreferences("login",MODE_PRIVATE);

        String loginEmail = sharedPreferences.getString("userEmail",null);
        Log.d("My RequestEmail",String.valueOf(loginEmail));

        // The progress bar is shown before the login email is checked, and it is hidden only by
        // the response and error listeners.
        addFriendProgressBar.setVisibility(View.VISIBLE);
        RequestQueue requestQueue = Volley.newRequestQueue(getApplicationContext());
        // The URL is the base URL followed by the logged-in email, then "&to_email=" and the
        // profile's email.
        String friend_request_url = ApiUrls.SEND_FRIEND_REQUEST_URL + loginEmail + "&to_email=" + userEmail;
        Log.d("url",friend_request_url);

        if(loginEmail!=null){
            StringRequest friendRequest = new StringRequest(Request.Method.GET, friend_request_url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {

                    Log.d("Response",response);
                    addFriendRequestText.setText("Request Sent");
                    addFriendProgressBar.setVisibility(View.GONE);
                    addFriendIcon.setImageResource(R.drawable.ic_baseline_how_to_reg_24);
                    Toast.makeText(getApplicationContext(),"Friend request sent",Toast.LENGTH_LONG).show();
                }

            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // On error only the progress bar is hidden; the label and icon stay unchanged,
                    // so the user can tap again to retry.
                    addFriendProgressBar.setVisibility(View.GONE);
                    Log.d("Error",error.toString());
                }
            });
            requestQueue.add(friendRequest);

        }else{
            Toast.makeText(getApplicationContext(),"Friend request Not sent, contact App Care for Assistance",Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Inflates a fresh sheet layout on each call and fetches the friends endpoint again instead of
     * reusing the list from loadProfileData. The sheet is shown at once, and its progress bar
     * stays visible until the response is handled.
     */
    public void showAllFriends(){

        View allFriendsView = getLayoutInflater().inflate(R.layout.show_all_friends_bottomsheet,null);

        // Replaces any content set by an earlier call, which is why the recycler and progress
        // fields are reassigned from this new view.
        allFriendsSheet.setContentView(allFriendsView);

        allFriendsRecycler = allFriendsView.findViewById(R.id.allfriendsRV);
        allFriendsProgressBar = allFriendsView.findViewById(R.id.pb_all_friends_progress);

        allFriendsSheet.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });

        // A new list on every call, so opening the sheet twice does not duplicate entries.
        ArrayList<SocialProfileFriendsList> socialProfileFriendsLists = new ArrayList<>();
        String friendsUrl = ApiUrls.PROFILE_FRIENDS_URL+ userEmail;
        RequestQueue requestQueue = Volley.newRequestQueue(getApplicationContext());

        StringRequest allFriendsStringRequest = new StringRequest(Request.Method.GET, friendsUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("Friends Data",response);
                try {

                    JSONArray jsonArray = new JSONArray(response);
                    String friendnumbers = String.valueOf(jsonArray.length());
                    // Also refreshes the header count, so later show-all clicks see the latest
                    // number.
                    friendsNumberText.setText("Friends("+friendnumbers+")");
                    for (int i = 0; i < jsonArray.length(); i++) {

                        JSONObject friend_json = jsonArray.getJSONObject(i);

                        SocialProfileFriendsList socialProfileFriendsList = new SocialProfileFriendsList();
                        socialProfileFriendsList.profile_image = friend_json.getString("photo");
                        socialProfileFriendsList.profile_name = friend_json.getString("name");
                        socialProfileFriendsList.profile_email = friend_json.getString("email");

                        socialProfileFriendsLists.add(socialProfileFriendsList);
                    }

                    if(!socialProfileFriendsLists.isEmpty()) {

                        allFriendsRecycler.setHasFixedSize(true);
                        allFriendsRecycler.setItemViewCacheSize(20);
                        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
                        allFriendsRecycler.setLayoutManager(layoutManager);
                        // The sheet uses a vertical list with FindFriendsAdapter, while the header
                        // strip uses ProfileFriendsAdapter for the same data.
                        FindFriendsAdapter findFriendsAdapter = new FindFriendsAdapter(getApplicationContext(), socialProfileFriendsLists);

                        allFriendsProgressBar.setVisibility(View.GONE);
                        allFriendsRecycler.setAdapter(findFriendsAdapter);

                    }else{
                        //Element is empty
                        allFriendsProgressBar.setVisibility(View.GONE);
                    }

                } catch (JSONException e) {
                    Log.d("Show friends error ", e.toString());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Error",error.toString());
            }
        });

        requestQueue.add(allFriendsStringRequest);

        allFriendsSheet.show();
    }

    /**
     * Runs three chained one-shot reads on Users. The first finds the logged-in user's fuid by
     * email, the second finds the profile user by email, and the third re-reads the logged-in user
     * by fuid. It then writes a contact entry for each side under Contacts and opens
     * ChatsActivity. Each read starts inside the previous read's callback, because it needs the
     * value found there.
     */
    public void openChat(){

        chatProgressDialog.show();

        //QUERY TO GET FUID FROM MY EMAIL
        final DatabaseReference usersRef;
        usersRef = rootDatabaseReference.child("Users");
        Log.d("chat_bdguys_email",userEmail);
        SharedPreferences sharedPreferences = getSharedPreferences("login",MODE_PRIVATE);
        String loginEmail = sharedPreferences.getString("userEmail",null);

        // A single-value listener reads the matching records once and then detaches, so later
        // database changes do not re-run this chain.
        usersRef.orderByChild("email").equalTo(loginEmail).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // no chat account has my email: nothing opens, and the screen is no longer blocked
                if (!dataSnapshot.exists()) chatProgressDialog.dismiss();
                for (DataSnapshot singleSnapshot : dataSnapshot.getChildren()) {

                    // myId is captured as final so the nested listeners below can use it after
                    // this callback returns.
                    final String myId = singleSnapshot.child("fuid").getValue(String.class);
                    Log.d("THE FINAL UID",myId);
                    //QUERY TO GET DETAILS OF THE PROFILE USER
                    Query query = usersRef.orderByChild("email").equalTo(SocialProfileActivity.this.userEmail);
                    query.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            Log.d("Snapshot",dataSnapshot.toString());
                            if (!dataSnapshot.exists()) chatProgressDialog.dismiss();
                            for(DataSnapshot singleSnapshot : dataSnapshot.getChildren()){
                                String uid = singleSnapshot.child("fuid").getValue(String.class);
                                String name = singleSnapshot.child("name").getValue(String.class);
                                String email = singleSnapshot.child("email").getValue(String.class);
                                String device_token = singleSnapshot.child("device_token").getValue(String.class);

                                // The logged-in user's entry for this contact: myuid is the
                                // logged-in user and contactuid is the profile user. The name and
                                // email come from the intent values, not from the database record.
                                HashMap<String, String> contactDetailsHashMap = new HashMap<>();
                                contactDetailsHashMap.put("myuid", myId);
                                contactDetailsHashMap.put("contactuid", uid);
                                contactDetailsHashMap.put("name", SocialProfileActivity.this.userName);
                                contactDetailsHashMap.put("email", SocialProfileActivity.this.userEmail);
                                contactDetailsHashMap.put("device_token", device_token);


                                //QUERY TO GET DETAILS OF THE LOGGED IN USER TO SAVE THEIR DATA TO THIS NEW CONTACT
                                Query myQuery = usersRef.orderByChild("fuid").equalTo(myId);
                                myQuery.addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot dataSnapshot) {
                                        Log.d("My Snapshot",dataSnapshot.toString());
                                        for(DataSnapshot mySingleSnapshot : dataSnapshot.getChildren()){
                                            String myuid = mySingleSnapshot.child("fuid").getValue(String.class);
                                            String myname = mySingleSnapshot.child("name").getValue(String.class);
                                            String myemail = mySingleSnapshot.child("email").getValue(String.class);
                                            String mydevicetoken = mySingleSnapshot.child("device_token").getValue(String.class);

                                            HashMap<String, String> myContactDetailsHashMap = new HashMap<>();
                                            // The mirror of the entry above, with the ids swapped:
                                            // myuid holds the profile user's uid and contactuid
                                            // holds the logged-in user's uid.
                                            myContactDetailsHashMap.put("myuid", uid);
                                            myContactDetailsHashMap.put("contactuid", myuid);
                                            myContactDetailsHashMap.put("name", myname);
                                            myContactDetailsHashMap.put("email", myemail);
                                            myContactDetailsHashMap.put("device_token", mydevicetoken);

                                            //SAVE MY DETAILS TO THIS USER'S CONTACT LIST
                                            SocialProfileActivity.this.rootDatabaseReference.child("Contacts").child(uid).child(myuid).setValue(myContactDetailsHashMap)
                                                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                        @Override
                                                        public void onComplete(Task<Void> task) {
                                                            if(task.isSuccessful()){
                                                                Log.d("Contact : ","Me also Created as their contact");
                                                            }
                                                        }
                                                    })
                                                    .addOnFailureListener(new OnFailureListener() {
                                                        @Override
                                                        public void onFailure(Exception e) {
                                                            Log.d("Contact : ","Already Exists");
                                                        }
                                                    });
                                        }
                                    }

                                    @Override
                                    public void onCancelled(DatabaseError databaseError) {

                                    }
                                });

                                // Stored at Contacts/<my uid>/<profile uid>. This write starts
                                // without waiting for the third lookup, so the two contact writes
                                // can finish in either order.
                                SocialProfileActivity.this.rootDatabaseReference.child("Contacts").child(myId).child(uid).setValue(contactDetailsHashMap)
                                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                                            @Override
                                            public void onComplete(Task<Void> task) {
                                                if(task.isSuccessful()){
                                                    Log.d("Contact : ","Created and Details Updated");
                                                }
                                            }
                                        })
                                        .addOnFailureListener(new OnFailureListener() {
                                            @Override
                                            public void onFailure(Exception e) {
                                                Log.d("Contact : ","Already Exists");
                                            }
                                        });

                                Log.d("chat_bdguys_id",uid);

                                // The chat screen starts right away, without waiting for either
                                // contact write to finish. It receives the profile user's database
                                // values under these four extra keys.
                                Intent intent = new Intent(getApplicationContext(), ChatsActivity.class);
                                intent.putExtra("chat_user_fire_name",name);//SENDS THE NAME
                                intent.putExtra("chat_user_fire_email",email);//EMAIL
                                intent.putExtra("chat_user_fire_id",uid);//AND ID OF THE CHAT USER
                                intent.putExtra("chat_user_fire_device_token",device_token);//DEVICE TOKEN

                                // The dialog is dismissed before the new screen starts, so it is
                                // not left showing over this activity when the user comes back.
                                chatProgressDialog.dismiss();
                                startActivity(intent);

                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

    }
}
