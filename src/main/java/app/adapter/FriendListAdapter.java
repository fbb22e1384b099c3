/*
 * Shows a list of Person objects as rows inflated from list_item_friend, each with the name and an
 * "@" handle. The adapter keeps the caller's list by reference and reads it on every bind, so
 * changes to that list appear after a notify call. A tap on a row hands that row's Person to the
 * listener set through setClickListener, which must be set before any row can be tapped.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melrevel.R;
import com.melrevel.model.Person;

import java.util.ArrayList;

public class FriendListAdapter extends RecyclerView.Adapter<FriendListAdapter.FriendViewHolder> {
    private static final String TAG = "..." + FriendListAdapter.class.getSimpleName();
    ArrayList<Person> friends;
    FriendClickListener clickListener;

    public FriendListAdapter(Context context, ArrayList<Person> friends) {
        this.friends = friends;
    }

    @Override
    public int getItemCount() {
        return friends.size();
    }

    @Override
    public void onBindViewHolder(@NonNull final FriendViewHolder holder, int position) {
        holder.name.setText(friends.get(position).getName());
        // With no username the handle falls back to the trimmed name, so a name " Ana " shows as
        // "@Ana".
        if (friends.get(position).getUsername()!=null)
            holder.username.setText("@"+friends.get(position).getUsername());
        else
            holder.username.setText("@"+friends.get(position).getName().trim());

        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, not captured at bind time, so the Person
                // matches the row even after items above it were inserted or removed.
                clickListener.onPersonClick(friends.get(holder.getAdapterPosition()));
            }
        });
    }

    @NonNull
    @Override
    public FriendViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.list_item_friend,parent,false);
        return new FriendViewHolder(view);
    }

    public class FriendViewHolder extends RecyclerView.ViewHolder {

        final TextView name, username;
        final View root;

        FriendViewHolder(View v) {
            super(v);
            root = v;
            name = v.findViewById(R.id.title);
            username = v.findViewById(R.id.detail);
            ImageView image= v.findViewById(R.id.img);

        }
    }

    public void setClickListener(FriendClickListener listener) {
        this.clickListener = listener;
    }
    public interface FriendClickListener {
        void onPersonClick(Person person);
    }
}
