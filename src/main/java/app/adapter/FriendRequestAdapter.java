/*
 * Lists friend requests as rows holding a name and accept and deny buttons, and passes the tapped
 * Person to a FriendRequestListener. Rows are inflated in onCreateViewHolder, their views are
 * cached by the holder, and onBindViewHolder fills them by position. The list is kept by reference
 * and read live. The listener must be set through setListener before either button is tapped,
 * since the handlers call it without a check.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melrevel.R;
import com.melrevel.model.Person;

import java.util.ArrayList;

public class FriendRequestAdapter extends RecyclerView.Adapter<FriendRequestAdapter.FriendRequestViewHolder> {

    private final static String TAG = "..." + FriendRequestAdapter.class.getSimpleName();


    ArrayList<Person> people;
    FriendRequestListener listener;



    public interface FriendRequestListener {
        void onAccept(Person person);

        void onDeny(Person person);
    }

    public class FriendRequestViewHolder extends RecyclerView.ViewHolder {

        final View itemView;
        final TextView nameView;
        final Button acceptButton;
        final Button denyButton;


        /**
         * Caches the name view and both buttons, so each bind only sets text and listeners.
         */
        FriendRequestViewHolder(View v) {
            super(v);

            itemView = v;
            nameView = v.findViewById(R.id.title);
            ImageView imageView = v.findViewById(R.id.img);
            acceptButton = v.findViewById(R.id.btn_accept);
            denyButton = v.findViewById(R.id.btn_deny);

        }
    }


    public FriendRequestAdapter(Context ctx, ArrayList<Person> people) {
        this.people = people;
    }
    @Override
    public int getItemCount() {
        return people.size();
    }

    @Override
    public void onBindViewHolder(final FriendRequestViewHolder holder, final int position) {
        holder.nameView.setText(people.get(position).getName());

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // Both button handlers read the adapter position when tapped, so they act on the person
        // now in that row even after items moved. Each bind replaces the listeners left on a
        // recycled holder's buttons.
        holder.acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAccept(people.get(holder.getAdapterPosition()));
            }
        });

        holder.denyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDeny(people.get(holder.getAdapterPosition()));
            }
        });
    }

    @Override
    public FriendRequestViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View requestView = inflater.inflate(R.layout.list_item_friend_request, parent, false);
        return new FriendRequestViewHolder(requestView);
    }

    public void setListener(FriendRequestListener listener) {
        this.listener = listener;
    }
}
