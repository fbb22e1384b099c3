/*
 * Shows the social post feed and the entry points for writing a post. getPosts downloads every
 * post with Volley, writes each one into the local feed table through FeedDbHelper, and sets
 * data_exists in the login preferences. getLocalFeed then reads the table back to build the
 * adapter the list displays. When the view is created, that flag decides the source: if it is
 * absent the posts come from the network, and if it is present only the local table is read until
 * the user swipes or taps retry. Each view creation also asks Firebase Auth to create an account
 * from the stored name, email and password, chaining RegisterUserListener.
 */
package com.melrevel.Fragment.SocialFragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.melrevel.Activity.Social.CreatePostActivity;
import com.melrevel.Activity.Social.DataModel.SocialFeedList;
import com.melrevel.Activity.Social.adapters.FeedAdapter;
import com.melrevel.R;

import app.database.FeedDbHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Keep
public class SocialHomeFragment extends Fragment {
    /**
     * Rows read back from the local table; getLocalFeed clears and refills it, and the adapter
     * built over it is the one set on rv_all_posts.
     */
    ArrayList<SocialFeedList> feedArrayList;
    RecyclerView rv_all_posts;
    CardView cv_create_post_main, cv_social_post;
    EditText et_post_create;
    /**
     * getPosts appends each parsed post here; feedPostAdapter is built over this list.
     */
    List<SocialFeedList> feed_data;
    FeedAdapter feedPostAdapter;
    FeedAdapter localFeedAdapter;
    ProgressBar pb_loading_feed;
    SwipeRefreshLayout swipeRefreshLayout;
    LinearLayoutManager linearLayoutManager;
    NestedScrollView nestedScrollView;
    ExtendedFloatingActionButton fab_create_post;
    LinearLayout ll_post_create, ll_no_connection;
    TextView tv_check_your_net;
    MaterialButton bt_try_again;
    /**
     * Reused while parsing; every loop pass assigns it a new object before filling it.
     */
    SocialFeedList feedList;
    ImageView iv_scroll_top;

    /**
     * The login preferences: userName, userEmail and userPassword are read from them, and
     * data_exists is written through user_editor.
     */
    SharedPreferences userData;
    SharedPreferences.Editor user_editor;
    DatabaseReference rootRef;
    FirebaseAuth mAuth;

    /**
     * Rebuilds the displayed feed from every row FeedDbHelper.getAllPosts returns, setting a new
     * adapter on the list each call.
     */
    private void getLocalFeed(){
        feedArrayList.clear();
        pb_loading_feed.setVisibility(View.VISIBLE);
        FeedDbHelper mFeedDbHelper = new FeedDbHelper(getActivity());
        // Skips the read when the fragment has no context.
        if (SocialHomeFragment.this.getContext() != null ){
            SQLiteDatabase db = mFeedDbHelper.getReadableDatabase();
            Cursor cursor = mFeedDbHelper.getAllPosts(db);

            while (cursor.moveToNext()) {
                // Columns are looked up by name, so these strings must match the columns
                // FeedDbHelper writes; getColumnIndex returns -1 for a name the table lacks.
                String post_id = cursor.getString(cursor.getColumnIndex("post_id"));
                String post_names = cursor.getString(cursor.getColumnIndex("post_names"));
                String post_email = cursor.getString(cursor.getColumnIndex("post_email"));
                String post_text = cursor.getString(cursor.getColumnIndex("post_text"));
                String post_image = cursor.getString(cursor.getColumnIndex("post_image"));
                String post_image_name = cursor.getString(cursor.getColumnIndex("post_image_name"));
                String post_time = cursor.getString(cursor.getColumnIndex("post_time"));
                String post_audience = cursor.getString(cursor.getColumnIndex("post_audience"));
                String post_comments_no = cursor.getString(cursor.getColumnIndex("post_comments_number"));
                String post_likes_no = cursor.getString(cursor.getColumnIndex("post_likes_number"));
                String groupname = cursor.getString(cursor.getColumnIndex("groupname"));

                // Argument order must match SocialFeedList's eleven-parameter constructor: id,
                // names, email, text, image, image name, time, audience, comment count, like
                // count, group.
                SocialFeedList localPost = new SocialFeedList(post_id,post_names,post_email,post_text,post_image,post_image_name,post_time,post_audience,post_comments_no,post_likes_no,groupname);
                feedArrayList.add(localPost);

            }
            if (feedArrayList != null) {
                // A fresh adapter over feedArrayList replaces whatever adapter the list held
                // before.
                localFeedAdapter = new FeedAdapter(getActivity(), feedArrayList);
                rv_all_posts.setAdapter(localFeedAdapter);
                localFeedAdapter.notifyDataSetChanged();
                pb_loading_feed.setVisibility(View.GONE);
                rv_all_posts.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);


                    }

                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);

                        // Positive dy shows and widens the create button and hides the top arrow
                        // and the inline post card. A dy below -1 shrinks the button and shows the
                        // arrow. A dy of exactly -1 matches no branch, so a one-pixel upward step
                        // changes nothing, and a dy of 0 hides the button.
                        if (dy > 0) {
                            //scroll down
                            fab_create_post.setVisibility(View.VISIBLE);
                            fab_create_post.extend();
                            iv_scroll_top.setVisibility(View.INVISIBLE);
                            cv_social_post.setVisibility(View.GONE);


                        } else if (dy < -1) {
                            //scroll up
                            fab_create_post.shrink();
                            iv_scroll_top.setVisibility(View.VISIBLE);
                        } else if (dy == 0){
                            fab_create_post.setVisibility(View.INVISIBLE);
                        }

                    }
                });
                // Closes the cursor and database once every row has been copied into
                // feedArrayList.
                cursor.close();
                db.close();
            }
        }
    }

    /**
     * Inserts one post row through a writable database; getPosts passes an empty string, not null,
     * for a missing group, image or image name.
     */
    private void saveLocalFeed(final String post_id,final String post_names,final String post_email,final String post_text,final String post_image,final String post_image_name,final String post_time,final String post_audience,final String post_comments_no,final String post_likes_no,final String groupname){
        // Skipped when the fragment has no context, and in that case the post is not stored
        // locally.
        if (SocialHomeFragment.this.getContext() != null ) {
            // saving the data to feed db
            FeedDbHelper mFeedDbHelper = new FeedDbHelper(getActivity());
            mFeedDbHelper.insertPost(
                    post_id,
                    post_names,
                    post_email,
                    post_text,
                    post_image,
                    post_image_name,
                    post_time,
                    post_audience,
                    post_comments_no,
                    post_likes_no,
                    groupname,
                    mFeedDbHelper.getWritableDatabase());
        }
    }

    /**
     * Fetches every post, stores each one locally, and on a non-empty result redraws the feed from
     * the local table; each call builds its own request queue.
     */
    public void getPosts() {
        RequestQueue requestQueue = Volley.newRequestQueue(getContext());
        Request<String> stringRequest = new StringRequest(
                Request.Method.GET,
                "https://backend2.feedhost.example/social/?fetchall",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String responseString) {
                        Log.d("Success", responseString);
                        try {

                            Log.d("RES", responseString);
                            // The response must be a JSON array; anything else throws and lands in
                            // the catch, which only logs.
                            JSONArray postsJson = new JSONArray(responseString);
                            for (int i = 0; i < postsJson.length(); i++) {
                                // Each object needs postid, email, names, post, format_time,
                                // audience, comments and likes. getString throws on a missing one
                                // and ends the loop, so posts parsed before it stay stored and
                                // later ones are skipped.
                                JSONObject postJson = postsJson.getJSONObject(i);
                                feedList = new SocialFeedList();

                                //RECEIVE THE POSTS/////

                                String post_id = postJson.getString("postid");
                                String post_email = postJson.getString("email");
                                String post_names = postJson.getString("names");
                                String post_text = postJson.getString("post");
                                String post_time = postJson.getString("format_time");
                                String post_audience = postJson.getString("audience");
                                String post_comments_no = postJson.getString("comments");
                                String post_likes_no = postJson.getString("likes");
                                // a post without a group or an image has no such field: saved as ""
                                String groupname = postJson.optString("groupname");


                                String post_image = postJson.optString("img_server_url");
                                String post_image_name = postJson.optString("imgname");

                                // The same values are read again into feedList's public fields for
                                // feed_data; the optional ones are set only when their keys exist,
                                // and otherwise keep what the no-argument constructor gave them.
                                feedList.post_id = postJson.getString("postid");
                                feedList.post_email = postJson.getString("email");
                                feedList.post_names = postJson.getString("names");
                                feedList.post_text = postJson.getString("post");
                                feedList.post_time = postJson.getString("format_time");
                                feedList.post_audience = postJson.getString("audience");
                                feedList.post_comments_no = postJson.getString("comments");
                                feedList.post_likes_no = postJson.getString("likes");
                                if (postJson.has("groupname")) {
                                    feedList.groupname = postJson.getString("groupname");
                                }

                                // imgname is read with getString here, so a post that has
                                // img_server_url but no imgname throws and ends the loop.
                                if (postJson.has("img_server_url")) {
                                    feedList.post_image = postJson.getString("img_server_url");
                                    feedList.post_image_name = postJson.getString("imgname");
                                }
                                feed_data.add(feedList);
                                // Each parsed post is inserted into the local table before the
                                // loop moves on.
                                saveLocalFeed(
                                        post_id,
                                        post_names,
                                        post_email,
                                        post_text,
                                        post_image,
                                        post_image_name,
                                        post_time,
                                        post_audience,
                                        post_comments_no,
                                        post_likes_no,
                                        groupname
                                );
                            }

                            // With an empty array none of this runs: the flag is not set and the
                            // progress spinner stays as it was.
                            if (!feed_data.isEmpty()) {
                                // the posts are saved: later launches may show them from the local table
                                if (SocialHomeFragment.this.getContext() != null) {
                                    user_editor.putString("data_exists","1");
                                    // commit writes synchronously, so the flag is stored before
                                    // the feed is redrawn.
                                    user_editor.commit();
                                }
                                // The displayed list comes from the table, not from feed_data, so
                                // it shows every stored row.
                                getLocalFeed();

                                pb_loading_feed.setVisibility(View.GONE);
                                // Runs on a later pass of the main thread's message queue,
                                // re-enabling the pull gesture and clearing its indicator.
                                swipeRefreshLayout.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        swipeRefreshLayout.setEnabled(true);
                                        swipeRefreshLayout.setRefreshing(false);
                                    }
                                });




                            }

                        } catch (JSONException e) {
                            Log.d("Feed Loading Error", e.toString());

                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // error
                Log.d("Feed Error", error.toString());
                pb_loading_feed.setVisibility(View.GONE);
                // The no-connection panel appears only when the list holds no items, so a feed
                // already drawn from the local table stays in view after a failed refresh.
                if(linearLayoutManager.getItemCount() == 0){
                    ll_no_connection.setVisibility(View.VISIBLE);
                }


            }
        }
        );
        // 50 000 ms timeout with 5 retries; Volley's backoff adds timeout × 1.0 on each retry, so
        // the attempts wait 50, 100, 200, 400, 800 and 1600 seconds.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(50000, 5, 1.0f));
        requestQueue.add(stringRequest);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        LayoutInflater mFragmentLayoutInflater = LayoutInflater.from(getContext());
        View view = mFragmentLayoutInflater.inflate(R.layout.fragment_social_home, container, false);
        // Looked up from the same id as cv_social_post below, so both fields refer to one card.
        cv_create_post_main=view.findViewById(R.id.cv_social_post);
        ll_post_create = view.findViewById(R.id.ll_post_create);
        rv_all_posts = view.findViewById(R.id.rv_all_posts);
        et_post_create = view.findViewById(R.id.et_post_content);
        pb_loading_feed = view.findViewById(R.id.pb_loading_feed);
        ll_no_connection = view.findViewById(R.id.ll_no_internet_connection);
        tv_check_your_net=view.findViewById(R.id.tv_no_connection);
        bt_try_again=view.findViewById(R.id.bt_social_try_again);
        swipeRefreshLayout = view.findViewById(R.id.feed_swipe);

        fab_create_post = view.findViewById(R.id.fab_create_post);
        cv_social_post = view.findViewById(R.id.cv_social_post);

        feed_data = new ArrayList<>();
        feedPostAdapter = new FeedAdapter(getActivity(), feed_data);
        rv_all_posts = view.findViewById(R.id.rv_all_posts);
        rv_all_posts.setHasFixedSize(true);
        rv_all_posts.setItemViewCacheSize(-1);

        linearLayoutManager = new LinearLayoutManager(getActivity());
        iv_scroll_top = view.findViewById(R.id.iv_scroll_top);
        rv_all_posts.setLayoutManager(linearLayoutManager);
        rv_all_posts.setHasFixedSize(true);
        rv_all_posts.setItemViewCacheSize(20);
        rv_all_posts.setNestedScrollingEnabled(false);

        rv_all_posts.setDrawingCacheEnabled(true);
        rv_all_posts.setDrawingCacheQuality(ViewGroup.DRAWING_CACHE_QUALITY_HIGH);


        userData = getActivity().getSharedPreferences("login", Context.MODE_PRIVATE);

        // One editor is kept for the fragment's life and used by getPosts to write data_exists.
        user_editor = userData.edit();
        feedArrayList = new ArrayList<>();

        // creates the database reference
        rootRef = FirebaseDatabase.getInstance("https://chat-db.example/").getReference();


        // creates the Firebase Auth variable mAuth
        mAuth = FirebaseAuth.getInstance();

        String names = userData.getString("userName", null);
        String email = userData.getString("userEmail", null);



        // the chat account's password is the user's own, which LoginActivity stores at sign-in
        String password = userData.getString("userPassword", null);

        // The floating button, the compose row and the text field all open CreatePostActivity the
        // same way.
        fab_create_post.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCreate();
            }
        });
        ll_post_create.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCreate();
            }
        });
        et_post_create.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCreate();
            }
        });

        // The message string is parsed as HTML, so markup in it is rendered as styled text.
        tv_check_your_net.setText(Html.fromHtml(getString(R.string.check_your_wifi)));
        bt_try_again.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the panel and shows the spinner before refetching; the error path shows
                // the panel again if the list is still empty.
                ll_no_connection.setVisibility(View.GONE);
                pb_loading_feed.setVisibility(View.VISIBLE);
                getPosts();
            }
        });

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A new task is built on each swipe, since an AsyncTask instance can execute only
                // once.
                FeedRefreshTask mFeedRefreshTask = new FeedRefreshTask();
                mFeedRefreshTask.execute();
            }
        });

        pb_loading_feed.setVisibility(View.VISIBLE);
        // On first launch data_exists is unset, so the posts come from the network. Once a fetch
        // with at least one post has set it to "1", later view creations read only the local table
        // and fetch nothing until a swipe or a retry.
        if(userData.getString("data_exists",null)==null) {

            getPosts();

        }

        else{
            getLocalFeed();

        }



        // Runs on every view creation with the stored email and password; RegisterUserListener
        // receives this fragment and all three values.
        mAuth.createUserWithEmailAndPassword(email, password)
                .addOnCompleteListener(new RegisterUserListener(this,names, email, password))
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        String err = e.getMessage();
                        // Only the case where the account already exists is logged; other failures
                        // are dropped.
                        if (err.contains("already in use")) {
                            Log.d("Already in use", "true");
                        }
                    }
                });

        iv_scroll_top.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Jumps straight to the first post without animation, then hides the arrow until
                // the next upward scroll shows it.
                rv_all_posts.scrollToPosition(0);
                iv_scroll_top.setVisibility(View.GONE);
            }
        });

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("Resuming here", "Resumed");
        // Rebinds the adapter over feed_data each time the fragment returns to the foreground.
        feedPostAdapter.notifyDataSetChanged();
    }

    @Override
    public void startActivityForResult(Intent intent, final int requestCode) {
        super.startActivityForResult(intent, requestCode);
        // This override runs when an activity is launched, not when it returns a result, so the
        // toast appears at launch time for request code 1.
        if (requestCode == 1) {
            Toast.makeText(getActivity(), "Activity Result", Toast.LENGTH_LONG).show();
        }
    }

    public void startCreate() {

        // Opens the composer with no extras; nothing here waits for a result from it.
        Intent intent = new Intent(SocialHomeFragment.this.getContext(), CreatePostActivity.class);
        startActivity(intent);

    }

    /**
     * Runs getPosts off the main thread while the swipe indicator is shown.
     */
    class FeedRefreshTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            // getPosts only queues the request and returns, so this finishes before the response
            // arrives.
            getPosts();

            return "posts";
        }

        @Override
        protected void onPostExecute(String result) {
            // The fetch is still in flight when this runs, so the indicator is cleared before new
            // posts appear; getPosts clears it again on a non-empty response.
            super.onPostExecute(result);

            // Call setRefreshing(false) to signal refresh has finished
            swipeRefreshLayout.setRefreshing(false);

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Enable the progress spinner
            swipeRefreshLayout.setRefreshing(true);
        }
    }
}
