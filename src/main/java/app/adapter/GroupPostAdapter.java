/*
 * Shows group posts as rows inflated from list_item_post_for_group: message, group name, poster
 * name, time and the poster's initials, plus an optional content image loaded by Glide. The image
 * view is hidden when its load fails and shown again when one succeeds, so each row's visibility
 * follows its own post. Tapping a row's comment view sends that post's id to the listener set
 * through setClickListener; the listener must be set before such a tap.
 */
package app.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.melrevel.R;
import com.melrevel.Util.CommonUtils;
import com.melrevel.model.Post4Group;

import java.util.ArrayList;

public class GroupPostAdapter extends RecyclerView.Adapter<GroupPostAdapter.PostViewHolder> {
    private static final String TAG = "..." + GroupPostAdapter.class.getSimpleName();
    private final Context context;
    ArrayList<Post4Group> posts;
    PostClickListener clickListener;

    public GroupPostAdapter(Context context, ArrayList<Post4Group> posts) {
        this.posts = posts;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return posts.size();
    }

    @Override
    public void onBindViewHolder(@NonNull final PostViewHolder holder, int position) {
        holder.message.setText(posts.get(position).getTxtMessage());
        holder.groupName.setText(posts.get(position).getGroupName());
        holder.posterName.setText(posts.get(position).getPosterName());
        holder.time.setText(posts.get(position).getTime());
        // Initials are derived from the poster name by CommonUtils.getInitials and then forced to
        // upper case for display.
        holder.initials.setText(CommonUtils.getInitials(posts.get(position).getPosterName()).toUpperCase());
        Log.d(TAG, "postdate1122: " + posts.get(position).getImgProfilePic());
        Glide.with(context)
                .load(posts.get(position).getImgServerUrl())
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // GONE, not INVISIBLE, so a post without a loadable image takes no space
                        // in its row.
                        holder.contentImage.setVisibility(View.GONE);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        // Needed because holders are reused: a holder hidden by an earlier failed
                        // load would otherwise stay hidden for a post whose image loads.
                        holder.contentImage.setVisibility(View.VISIBLE);
                        return false;
                    }

                })
                .into(holder.contentImage);

        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        holder.comment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the list at click time using the index captured at bind time, not the
                // holder's current adapter position.
                clickListener.onPostClick(posts.get(position).getPostId());
            }
        });
    }

    @NonNull
    @Override
    public PostViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated without attaching, as the RecyclerView adds the row itself.
        View view = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.list_item_post_for_group, parent, false);
        return new PostViewHolder(view);
    }

    public class PostViewHolder extends RecyclerView.ViewHolder {

        /**
         * View references are looked up once per holder so each bind only sets content.
         */
        final TextView message, posterName, groupName, time, comment, initials;
        final ImageView contentImage;
        final View root;

        PostViewHolder(View v) {
            super(v);
            root = v;
            message = v.findViewById(R.id.post_text_message);
            ImageView profileImage = v.findViewById(R.id.profile_img);
            contentImage = v.findViewById(R.id.img_post_content);
            posterName = v.findViewById(R.id.poster_name);
            groupName = v.findViewById(R.id.txt_group_name);
            time = v.findViewById(R.id.txt_time);
            comment = v.findViewById(R.id.comment);
            initials = v.findViewById(R.id.initials);
        }
    }

    public void setClickListener(PostClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * Receives the post id as a string rather than the whole post.
     */
    public interface PostClickListener {
        void onPostClick(String id);
    }
}
