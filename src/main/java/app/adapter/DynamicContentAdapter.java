/*
 * Shows blog posts in a RecyclerView as cards with image, title, brief and date, and opens
 * DynamicContentActivity for the tapped post. onCreateViewHolder inflates the card, and its holder
 * applies custom fonts loaded from assets. onBindViewHolder fills the card from the BlogPost at
 * that position and sets a click listener that copies the post's fields into Intent extras. The
 * constructor's Context is used for image loading, font loading and starting the activity.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.melrevel.Activity.DynamicContentActivity;
import com.melrevel.R;

import java.util.Collections;
import java.util.List;

public class DynamicContentAdapter extends RecyclerView.Adapter {

    Context context;
    /**
     * The constructor replaces this empty list with the caller's list, which may be null;
     * getItemCount then reports 0.
     */
    List<app.model.BlogPost> items = Collections.emptyList();

    public DynamicContentAdapter(Context context, List<app.model.BlogPost> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        if (items != null) {
            return items.size();
        } else {
            return 0;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        // The cast holds because onCreateViewHolder only creates DynamicContentViewHolder.
        DynamicContentViewHolder dynamicContentViewHolder = (DynamicContentViewHolder) holder;

        final app.model.BlogPost post = items.get(position);

        dynamicContentViewHolder.titleView.setText(post.title);
        dynamicContentViewHolder.briefView.setText(post.brief);

        // Glide shows the placeholder while the image loads, and override has it size the image to
        // 600 by 200 pixels instead of the view's size.
        Glide.with(context)
                .load(post.imageUrl)
                .placeholder(R.drawable.dyna_content_place_holder)
                .apply(new com.bumptech.glide.request.RequestOptions()
                        .override(600, 200))
                .into(dynamicContentViewHolder.thumbnail);

        dynamicContentViewHolder.dateView.setText(post.date);

        // Each bind replaces the card's earlier listener, so a recycled card opens the post it now
        // shows. The post is final so the anonymous class can capture it.
        dynamicContentViewHolder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Log.d("dynamiccontent", "click action");
                Intent dynamicEventIntent = new Intent(context,
                        DynamicContentActivity.class);

                // The "extravagant" extra carries the bind-time position as text, e.g. "selected
                // 3" for the fourth card.
                String extravagant = "selected " + position;
                String brief = post.brief;

                // The extra keys are plain strings, and the receiving activity has to read them
                // under the same names.
                dynamicEventIntent.putExtra("postid", post.postId);
                Log.d("dyna>>", post.postId);
                dynamicEventIntent.putExtra("extravagant", extravagant);
                dynamicEventIntent.putExtra("brief", brief);
                dynamicEventIntent.putExtra("title", post.title);
                dynamicEventIntent.putExtra("content", post.content);
                dynamicEventIntent.putExtra("date", post.date);
                dynamicEventIntent.putExtra("cta", post.cta);

                context.startActivity(dynamicEventIntent);
            }

        });

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View dynamicContentView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.dynamic_content_item, parent, false);

        return new DynamicContentViewHolder(dynamicContentView);
    }

    public class DynamicContentViewHolder extends RecyclerView.ViewHolder {

        ImageView thumbnail;
        TextView titleView;
        TextView briefView;
        TextView dateView;

        public DynamicContentViewHolder(View dynamicContentView) {
            super(dynamicContentView);

            // The typefaces are created from assets each time a holder is built. The title gets
            // PublicSans Medium and the brief PublicSans Regular, while the date keeps the
            // layout's font.
            Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Muli_Light.ttf");
            Typeface briefTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans_Regular.ttf");
            Typeface semiB = Typeface.createFromAsset(context.getAssets(), "fonts/PublicSans_Regular.ttf");
            Typeface titleFont = Typeface.createFromAsset(context.getAssets(), "fonts/PublicSans_Medium.ttf");

            thumbnail = dynamicContentView.findViewById(R.id.dyna_thumbnail);
            titleView = dynamicContentView.findViewById(R.id.dyna_title);
            titleView.setTypeface(titleFont);
            briefView = dynamicContentView.findViewById(R.id.dyna_brief);
            briefView.setTypeface(semiB);

            dateView = dynamicContentView.findViewById(R.id.dyna_date);
        }
    }
}
