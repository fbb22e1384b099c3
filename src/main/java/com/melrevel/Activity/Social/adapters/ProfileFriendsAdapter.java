/*
 * Lists a profile's friends as rows with a photo and a name. Tapping a row opens
 * SocialProfileActivity for that friend, passing the friend's name and email. onCreateViewHolder
 * inflates a row, and onBindViewHolder loads the photo with Glide and sets the click listener.
 */
package com.melrevel.Activity.Social.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.melrevel.Activity.Social.DataModel.SocialProfileFriendsList;
import com.melrevel.Activity.Social.SocialProfileActivity;
import com.melrevel.R;

import java.util.Collections;
import java.util.List;

public class ProfileFriendsAdapter extends RecyclerView.Adapter {

    /**
     * Empty until the constructor stores the caller's list object. Later changes to that list show
     * only after the caller notifies the adapter.
     */
    List<SocialProfileFriendsList> friends = Collections.emptyList();
    Context context;

    public ProfileFriendsAdapter(Context context, List<SocialProfileFriendsList> friends)
    {
        this.context = context;
        this.friends = friends;
    }


    public class FriendViewHolder extends RecyclerView.ViewHolder{

        ImageView image;
        TextView nameText;

        public FriendViewHolder(View itemView) {
            super(itemView);

            image = itemView.findViewById(R.id.riv_friends_image);
            nameText = itemView.findViewById(R.id.tv_friends_name);
        }
    }


    @Override
    public int getItemCount() {
        return friends.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
        FriendViewHolder friendViewHolder = (FriendViewHolder) viewHolder;
        final SocialProfileFriendsList friend = friends.get(i);

        // The profile drawable shows as a placeholder while Glide loads, and dontAnimate skips the
        // fade-in.
        Glide.with(this.context).load(friend.profile_image).dontAnimate().placeholder(R.drawable.profile).into(friendViewHolder.image);

        friendViewHolder.nameText.setText(friend.profile_name);

        friendViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, SocialProfileActivity.class);
                intent.putExtra("name", friend.profile_name);
                intent.putExtra("email", friend.profile_email);
                // FLAG_ACTIVITY_NEW_TASK lets startActivity succeed even when context is not an
                // Activity, such as an application context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {

        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.profile_friends_item, viewGroup, false);
        FriendViewHolder friendViewHolder = new FriendViewHolder(view);
        return friendViewHolder;
    }



}
