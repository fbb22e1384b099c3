/*
 * Shows blog-post search results in a RecyclerView and opens DynamicSearchActivity for the chosen
 * post. onBindViewHolder fills each row from its BlogPost and loads the image with Glide. It then
 * sets two listeners, one on the whole row and one on the read button, that each build the same
 * Intent with the post's fields as extras. The Activity passed to the constructor is used for
 * inflating, image loading and starting the next screen.
 */
package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melrevel.Activity.DynamicSearchActivity;
import com.melrevel.R;

import java.util.Collections;
import java.util.List;

public class DynamicSearchAdapter extends RecyclerView.Adapter<DynamicSearchAdapter.DynamicSearchViewHolder> {

    Context context;
    List<app.model.BlogPost> items = Collections.emptyList();
    private final Activity activity;

    /**
     * Keeps the caller's list by reference. getItemCount reads its size directly, so the list must
     * not be null.
     */
    public DynamicSearchAdapter(Activity activity, List<app.model.BlogPost> items) {
        this.context = context;
        this.activity = activity;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(DynamicSearchViewHolder holder, final int position) {
        // The post is final so both click listeners can capture it.
        final app.model.BlogPost post = items.get(position);

        holder.titleView.setText(post.title);
        holder.briefView.setText(post.brief);

        // Glide.with(activity) ties the load to the activity's lifecycle; the placeholder shows
        // until the image arrives.
        com.bumptech.glide.Glide.with(activity)
                .load(post.imageUrl)
                .placeholder(R.drawable.search_placeholder)
                .into(holder.thumbnail);
        // The row shows displayDate, while the Intent below carries the post's date field instead.
        holder.dateView.setText(post.displayDate);

        // The row tap and the read button do the same thing, so any change to the extras has to be
        // made in both listeners to keep them in step.
        holder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent dynamicSearchIntent = new Intent(activity, DynamicSearchActivity.class);

                // Carries the bind-time position, e.g. row 2 sends "selected 2".
                String extravagant = "selected " + position;
                String brief = post.brief;

                dynamicSearchIntent.putExtra("postid", post.postId);
                Log.d("dyna>>", post.postId);
                dynamicSearchIntent.putExtra("extravagant", extravagant);
                dynamicSearchIntent.putExtra("brief", brief);
                dynamicSearchIntent.putExtra("title", post.title);
                dynamicSearchIntent.putExtra("content", post.content);
                dynamicSearchIntent.putExtra("date", post.date);
                dynamicSearchIntent.putExtra("cta", post.cta);

                activity.startActivity(dynamicSearchIntent);
            }

        });


        // A Button consumes its own clicks, so without this listener a tap on it would not reach
        // the row's handler.
        holder.readButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent dynamicSearchIntent = new Intent(activity, DynamicSearchActivity.class);

                String extravagant = "selected " + position;
                String brief = post.brief;

                dynamicSearchIntent.putExtra("postid", post.postId);
                Log.d("dyna>>", post.postId);
                dynamicSearchIntent.putExtra("extravagant", extravagant);
                dynamicSearchIntent.putExtra("brief", brief);
                dynamicSearchIntent.putExtra("title", post.title);
                dynamicSearchIntent.putExtra("content", post.content);
                dynamicSearchIntent.putExtra("date", post.date);
                dynamicSearchIntent.putExtra("cta", post.cta);

                activity.startActivity(dynamicSearchIntent);
            }

        });

    }


    @NonNull
    @Override
    public DynamicSearchViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        View view = layoutInflater.inflate(R.layout.dynamic_search_item, parent, false);

        return new DynamicSearchViewHolder(view);
    }

    /**
     * Holds the row's views, looked up once when the holder is created.
     */
    public class DynamicSearchViewHolder extends RecyclerView.ViewHolder {

        ImageView thumbnail;
        TextView titleView;
        TextView briefView;
        TextView dateView;
        Button readButton;

        public DynamicSearchViewHolder(View dynamicSearchView) {
            super(dynamicSearchView);

            thumbnail = dynamicSearchView.findViewById(R.id.dyna_thumbnail);
            titleView = dynamicSearchView.findViewById(R.id.dyna_title);
            briefView = dynamicSearchView.findViewById(R.id.dyna_brief);
            dateView = dynamicSearchView.findViewById(R.id.dyna_date);
            readButton = dynamicSearchView.findViewById(R.id.article_btn_read);
        }
    }
}
