/*
 * Shows a vertical list of video groups, each row having a category title and description above a
 * horizontal nested list. Each grouped item carries its own ready-made adapter for its videos.
 * Binding attaches that adapter to the row's inner RecyclerView, so recycling an outer row swaps
 * whole inner adapters.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melrevel.R;
import com.melrevel.model.GroupedVideosItem;

import java.util.ArrayList;

public class GroupedVideosAdapter extends RecyclerView.Adapter<GroupedVideosAdapter.GroupViewHolder> {

    private final static String TAG = "..." + GroupedVideosAdapter.class.getSimpleName();

    private final ArrayList<GroupedVideosItem> groups;


    public class GroupViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView;
        final TextView descriptionView;
        final RecyclerView videosList;
                

        GroupViewHolder(View v) {
            super(v);
            titleView = v.findViewById(R.id.title_for_grouped_videos);
            descriptionView = v.findViewById(R.id.description);
            ProgressBar progress = v.findViewById(R.id.progress);

            videosList = v.findViewById(R.id.recycler_view_videos);
            // The layout must give the inner list a LinearLayoutManager, otherwise this cast
            // fails. Its orientation is set to horizontal once per holder, not on every bind.
            LinearLayoutManager layoutManager = (LinearLayoutManager) videosList.getLayoutManager();
            layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        }
    }




    public GroupedVideosAdapter(androidx.appcompat.app.AppCompatActivity activity, ArrayList<GroupedVideosItem> groups) {
        this.groups = groups;
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }

    @Override
    public void onBindViewHolder(final GroupViewHolder holder, final int position) {
        // The videos adapter lives in the group item, so rebinding a group reattaches the same
        // adapter instead of building a new one.
        holder.videosList.setAdapter(groups.get(position).getVideosAdapter());

        holder.titleView.setText(groups.get(position).getCategory().getName());
        holder.descriptionView.setText(groups.get(position).getCategory().getCategoryDescription());
    }

    @Override
    public GroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.list_item_video_card, parent, false);

        return new GroupViewHolder(view);
    }
}
