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
import com.melrevel.model.Person;

import java.util.ArrayList;

/**
 * Lists Person entries using list_item_find_friend. Join taps are reported to the listener given
 * to setListener.
 */
public class FindFriendAdapter extends RecyclerView.Adapter<FindFriendAdapter.FriendViewHolder> {

    private final static String TAG = "..." + FindFriendAdapter.class.getSimpleName();

    private final Context context;

    ArrayList<Person> people;
    OnPersonClickListener listener;


    public interface OnPersonClickListener {
        void onJoinClick(Person people);
    }

    public class FriendViewHolder extends RecyclerView.ViewHolder {

        final View itemView;
        final TextView nameView;
        final TextView detailView;
        final ImageView imageView;
        final Button joinButton;


        FriendViewHolder(View v) {
            super(v);

            itemView = v;
            // The title id comes from com.folioreader's R, so this layout must contain a view with
            // that id.
            nameView = v.findViewById(com.folioreader.R.id.title);
            detailView = v.findViewById(R.id.detail);
            imageView = v.findViewById(R.id.img);

            joinButton = v.findViewById(R.id.btn_join);

        }
    }


    public FindFriendAdapter(Context ctx, ArrayList<Person> people) {
        this.people = people;
        context = ctx;
    }
    @Override
    public int getItemCount() {
        return people.size();
    }

    @Override
    public void onBindViewHolder(final FriendViewHolder holder, final int position) {
        holder.nameView.setText(people.get(position).getName());
        // The username is shown with an "@" prefix, for example "@reader1".
        holder.detailView.setText("@" + people.get(position).getUsername());


        // The photo is center-cropped, and the prof drawable shows until it loads.
        Glide.with(context).load(people.get(position).getPhoto())
                .centerCrop()
                .placeholder(R.drawable.prof)
                .into(holder.imageView);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        holder.joinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The person is looked up at tap time through the holder's current adapter
                // position, not the bound position. setListener must have been called before any
                // tap.
                listener.onJoinClick(people.get(holder.getAdapterPosition()));
            }
        });
    }

    @Override
    public FriendViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater llf = LayoutInflater.from(parent.getContext());
        View resturantview = llf.inflate(R.layout.list_item_find_friend, parent, false);
        return new FriendViewHolder(resturantview);
    }

    public void setListener(OnPersonClickListener listener) {
        this.listener = listener;
    }
}
