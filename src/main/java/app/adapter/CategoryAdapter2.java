/*
 * Binds a list of categories into RecyclerView rows that show a name, an item count and a cover
 * image, and opens a category listing screen when a row is tapped. onCreateViewHolder inflates one
 * row layout, and CategoryViewHolder looks up its views once; onBindViewHolder then fills them for
 * each position. The only mutable state is lastAnimatedPosition, which makes each position play
 * its entry animation just the first time it is bound while moving down the list. The activity
 * supplies resources, animations and the context for starting the next screen.
 */
package app.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.melrevel.Activity.CategoryListActivity;
import com.melrevel.R;
import com.melrevel.Util.BookDownloadUtils;
import app.model.Category;

import java.util.List;

public class CategoryAdapter2 extends RecyclerView.Adapter<CategoryAdapter2.CategoryViewHolder> {
    private final Activity activity;

    private final List<Category> categories;

    /**
     * Highest position that has already played its entry animation. The value -1 means none has,
     * so position 0 animates on its first bind.
     */
    private int lastAnimatedPosition = -1;

    public CategoryAdapter2(final Activity activity, List<Category> categories) {
        this.activity=activity;
        this.categories=categories;
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    @Override
    public void onBindViewHolder(final CategoryViewHolder holder, final int position) {
        holder.name.setText(categories.get(position).getName());
        holder.name.setTypeface(BookDownloadUtils.bookTypeface);
        String items=activity.getResources().getString(R.string.items_string_category_adapter);
        // Builds text such as "(12) " followed by the localized items string when the category
        // count is 12.
        String countText = "("+categories.get(position).getCount()+") " +items;

        holder.count.setText(countText);
        // Picasso shows the placeholder drawable until the cover has loaded, then sets the cover
        // into the holder's image view.
        com.squareup.picasso.RequestCreator request=com.squareup.picasso.Picasso.get().load(categories.get(position).getCover());
        request.placeholder(R.drawable.placeholder_portable);
        request.into(holder.cover);

        // Only positions beyond the furthest one animated so far play an animation, so rows
        // rebound while scrolling back up are not animated again. Even positions use the
        // right-side animation and odd positions the left: position 4 rises from the bottom right
        // and position 5 from the bottom left.
        if(position > lastAnimatedPosition) {
            if (position % 2 == 0) {
                Animation animation = AnimationUtils.loadAnimation(activity, R.anim.up_from_bottom_right);
                holder.itemView.startAnimation(animation);
                lastAnimatedPosition = position;
            } else {
                Animation animation = AnimationUtils.loadAnimation(activity, R.anim.up_from_bottom_left);
                holder.itemView.startAnimation(animation);
                lastAnimatedPosition = position;
            }
        }

        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the listing screen the category name as the toolbar title, the category
                // id and the fixed type "category". The listener reads the category at the
                // position captured when the row was bound.
                activity.startActivity(new Intent(activity, CategoryListActivity.class)
                        .putExtra("toolbarTitle",categories.get(position).getName())
                        .putExtra("id",categories.get(position).getId())
                    .putExtra("type", "category"));
            }
        });
    }

    @Override
    public CategoryViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(activity)
                .inflate(R.layout.category_home_adapter, parent, false);
        return new CategoryViewHolder(itemView);
    }



    public class CategoryViewHolder extends RecyclerView.ViewHolder{
        private final RelativeLayout container;
        private final TextView name;
        private final TextView count;
        RoundedImageView cover;

        public CategoryViewHolder(View itemView) {
            super(itemView);

            container = itemView.findViewById(R.id.relativelayout_category_adapter);
            name = itemView.findViewById(R.id.textViewName_category_adapter);
            count = itemView.findViewById(R.id.textView_categoryCount_category_adapter);
            cover = itemView.findViewById(R.id.imageView_category_adapter);
        }
    }
}
