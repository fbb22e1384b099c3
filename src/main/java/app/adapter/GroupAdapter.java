package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.melrevel.R;
import com.melrevel.model.Group;

import java.util.ArrayList;

public class GroupAdapter extends RecyclerView.Adapter<GroupAdapter.GroupViewHolder> {

    private static final String TAG = "..." + GroupAdapter.class.getSimpleName();
    private final Context context;
    ArrayList<Group> groups;
    /**
     * Must be set through setOnGroupClickListener before the first join click, because onClick
     * calls it directly.
     */
    OnGroupClickListener listener;
    public GroupAdapter(Context context,ArrayList<Group> groups) {
        this.groups = groups;
        this.context = context;
    }

    @Override
    public GroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_group, parent, false);
        return new GroupViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final GroupViewHolder holder, int position) {
        holder.title.setText(groups.get(position).getGroupName());
        holder.detail.setText("by " + groups.get(position).getAdminNames());

        /**
         * Glide is used to load image from given url
         */

        Glide.with(context).load(groups.get(position).getGroupPicture())
                .centerCrop().placeholder(R.drawable.groups_placeholder)
                .into(holder.image);

        holder.joinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the position at click time instead of capturing the bound one, so the
                // group matches the row even after items moved. If the holder is no longer bound,
                // getAdapterPosition returns RecyclerView.NO_POSITION (-1) and get throws.
                listener.onGroupClicked(groups.get(holder.getAdapterPosition()));
            }
        });
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }

    public class GroupViewHolder extends RecyclerView.ViewHolder {

        final TextView title;
        final TextView detail;
        final ImageView image;
        final Button joinButton;

        GroupViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(com.folioreader.R.id.title);
            detail = (TextView) view.findViewById(R.id.detail);
            image = (ImageView) view.findViewById(R.id.img);
            joinButton = view.findViewById(R.id.btn_join);
        }

    }
    public void setOnGroupClickListener(OnGroupClickListener listener) {
        this.listener = listener;
    }

    public interface OnGroupClickListener{
        void onGroupClicked(Group group);
    }
}
