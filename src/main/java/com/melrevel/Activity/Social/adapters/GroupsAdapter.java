/*
 * Displays groups in a RecyclerView, with one row per SocialGroupsList entry showing the group
 * name and image loaded by Glide. Rows reuse the profile-friends item layout, whose image and name
 * views hold the group's picture and title. The list is stored as given when the adapter is
 * created.
 */
package com.melrevel.Activity.Social.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.melrevel.Activity.Social.DataModel.SocialGroupsList;
import com.melrevel.R;

import java.util.Collections;
import java.util.List;

public class GroupsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    Context context;
    /**
     * Replaced by the constructor's list, whose size getItemCount reports.
     */
    List<SocialGroupsList> groups = Collections.emptyList();

    public class GroupViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView nameView;

        public GroupViewHolder(View itemView) {
            super(itemView);
            // These view ids belong to the shared friends layout and are reused here for the
            // group's picture and name.
            image = itemView.findViewById(R.id.riv_friends_image);
            nameView = itemView.findViewById(R.id.tv_friends_name);
        }
    }

    public GroupsAdapter(Context context, List<SocialGroupsList> data) {
        this.context = context;
        this.groups = data;
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final SocialGroupsList group = groups.get(position);

        ((GroupViewHolder)holder).nameView.setText(group.group_name);
        // The profile drawable stands in while the image loads or when group_img has no image;
        // dontAnimate shows the result without a fade.
        Glide.with(context).load(group.group_img).dontAnimate().placeholder(R.drawable.profile).into(((GroupViewHolder) holder).image);

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Inflated without attaching to the parent, as RecyclerView attaches rows itself.
        View view = inflater.inflate(R.layout.profile_friends_item, parent, false);

        RecyclerView.ViewHolder viewHolder = new GroupViewHolder(view);
        return viewHolder;
    }
}
