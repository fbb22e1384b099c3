package app.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.melrevel.R;
import com.melrevel.model.Group;

import java.util.ArrayList;

/**
 * Lists groups by name and picture. Taps go to the listener from setClickListener.
 */
public class GroupListAdapter extends RecyclerView.Adapter<GroupListAdapter.GroupViewHolder> {
    private static final String TAG = "..." + GroupListAdapter.class.getSimpleName();
    private final Context context;
    ArrayList<Group> groups;
    GroupClickListener clickListener;

    public GroupListAdapter(Context context, ArrayList<Group> groups) {
        this.groups = groups;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }

    @Override
    public void onBindViewHolder(@NonNull final GroupViewHolder holder, int position) {
        Log.d(TAG, "group id: " + groups.get(position).getGroupId());
        holder.name.setText(groups.get(position).getGroupName());
        // The picture loads with a listener that dims it to 0.8 alpha when the load fails. Both
        // callbacks return false, so the listener does not consume the result and the load still
        // handles the target itself.
        Glide.with(context)
                .load(groups.get(position).getGroupPicture())
                .centerCrop()
                .placeholder(R.drawable.groups_placeholder)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        holder.picture.setAlpha(0.8f);
                        return false;
                    }
                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }

                })
                .into(holder.picture);

        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, so the group matches the row's current
                // place. The listener must already be set.
                clickListener.onGroupClick(groups.get(holder.getAdapterPosition()));
            }
        });
    }

    @NonNull
    @Override
    public GroupListAdapter.GroupViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.list_item_my_group, parent, false);
        return new GroupViewHolder(view);
    }

    public class GroupViewHolder extends RecyclerView.ViewHolder {

        final TextView name;
        final ImageView picture;
        final View root;

        GroupViewHolder(View v) {
            super(v);
            root = v;
            name = v.findViewById(com.folioreader.R.id.title);
            picture = v.findViewById(R.id.img);
            RelativeLayout imgContainer = v.findViewById(R.id.img_container);
        }
    }

    /**
     * Must be called before any row is tapped, because the click handler has no null check.
     */
    public void setClickListener(GroupClickListener listener) {
        this.clickListener = listener;
    }

    public interface GroupClickListener {
        void onGroupClick(Group group);
    }
}
