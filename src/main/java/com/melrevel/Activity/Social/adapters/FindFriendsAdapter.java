/*
 * Lists people the user may befriend, showing each one's avatar and name. Tapping a row opens that
 * person's profile, and tapping the row's button sends a friend request over HTTP through Volley.
 * The request uses the logged-in email kept in the "login" shared preferences. The detail line of
 * each row is hidden.
 */
package com.melrevel.Activity.Social.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.melrevel.Activity.Social.DataModel.SocialProfileFriendsList;
import com.melrevel.Activity.Social.SocialProfileActivity;
import com.melrevel.R;
import com.melrevel.Util.ApiUrls;

import java.util.Collections;
import java.util.List;

public class FindFriendsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Used for shared preferences, Volley queues, Glide loads, toasts and starting the profile
     * activity.
     */
    Context context;
    List<SocialProfileFriendsList> friends = Collections.emptyList();


      public class FriendViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        TextView detailView;
        ImageView avatar;
        Button joinButton;

        public FriendViewHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.img);
            titleView = itemView.findViewById(R.id.title);
            detailView = itemView.findViewById(R.id.detail);
            joinButton = itemView.findViewById(R.id.btn_join);

        }
    }

    public FindFriendsAdapter(Context context, List<SocialProfileFriendsList> data) {
        this.context = context;
        this.friends = data;
    }

    @Override
    public int getItemCount() {
        return friends.size();
    }
/**
 * Sends a GET request naming the friend and the current user. On success, it shows a toast and
 * relabels the given button. Failures are only logged, so the button keeps its label. Each call
 * creates its own request queue.
 */
public void sendFriendRequest(final String friendEmail, final Button button){
    SharedPreferences sp = this.context.getSharedPreferences("login", Context.MODE_PRIVATE);
    final String userEmail = sp.getString("userEmail", null);
    Log.d("My RequestEmail", String.valueOf(userEmail));

    RequestQueue queue = Volley.newRequestQueue(context);
    // The emails are appended to the base URL as plain text without encoding. The URL is built
    // before the null check, but it is used only when an email is stored.
    String url = ApiUrls.FRIEND_REQUEST_URL+friendEmail+"&me="+userEmail;

    if (userEmail != null) {
        StringRequest request = new StringRequest(Request.Method.GET,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("Friend Request", response);
                        Toast.makeText(context, "Friend request sent", Toast.LENGTH_LONG).show();
                        button.setText("REQUEST SENT");

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        Log.d("Error", error.toString());
                    }
                });

        queue.add(request);
    } else {
        Toast.makeText(context, "Friend request Not sent, contact App Care for Assistance", Toast.LENGTH_LONG).show();
    }
}

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final SocialProfileFriendsList friend = friends.get(position);
        // The placeholder is shown while the image loads and when the profile has no image.
        Glide.with(context).load(friend.profile_image).dontAnimate().placeholder(R.drawable.profile).into(((FriendViewHolder) holder).avatar);
        ((FriendViewHolder) holder).titleView.setText(friend.profile_name);
        ((FriendViewHolder) holder).detailView.setVisibility(View.GONE);
        // Opens the tapped person's profile, passing their name and email as extras.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, SocialProfileActivity.class);
                intent.putExtra("name", friend.profile_name);
                intent.putExtra("email", friend.profile_email);
                // This flag is needed because the stored context may not be an Activity, and
                // starting an activity from a non-Activity context requires a new task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });
        ((FriendViewHolder)holder).joinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes this row's own button so that the response handler relabels the button
                // that was pressed.
                sendFriendRequest(friend.profile_email,((FriendViewHolder)holder).joinButton);
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Every row uses this single layout, so onBindViewHolder can always cast to
        // FriendViewHolder.
        View view = inflater.inflate(R.layout.list_item_find_friend, parent, false);

        RecyclerView.ViewHolder viewHolder = new FriendViewHolder(view);
        return viewHolder;
    }


}
