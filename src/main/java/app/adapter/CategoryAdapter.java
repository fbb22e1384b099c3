/*
 * Shows a list of categories, one row per item, with the category name in the shared book
 * typeface, an item count, and a cover image loaded by Picasso. Each row slides in once, the first
 * time its position is bound. Tapping a row opens CategoryListActivity for that category. The
 * adapter only reads the list it is given, so the caller must call the notify methods after
 * changing it.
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
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import app.model.Category;

import java.util.List;

public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder> {
    private final Activity activity;
    private final List<Category> categories;
    /**
     * Starts at -1 so that position 0 counts as new on its first bind. It only ever rises, so rows
     * scrolled back into view are not animated again.
     */
    private int lastAnimatedPosition = -1;
    public CategoryAdapter(Activity activity, List<Category> categories) {
        this.activity = activity;
        this.categories = categories;
    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.category_adapter, parent, false);
        return new CategoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CategoryViewHolder holder, final int position) {
        holder.title.setText(categories.get(position).getName());
        holder.title.setTypeface(BookDownloadUtils.bookTypeface);


        // With a count of 12 the row reads "(12) " followed by the localized items string.
        String sb = "(" +
                categories.get(position).getCount() +
                ") " +
                activity.getResources().getString(R.string.items_string_category_adapter);
        holder.count.setText(sb);

        RequestCreator requestCreator = Picasso.get().load(categories.get(position).getImageUrl());
        requestCreator.placeholder(R.drawable.placeholder_portable);
        requestCreator.into(holder.image);

        // Even positions use the right-side animation and odd positions use the left-side one.
        // Binding 0, 1 and 2 in turn animates right, left, right and leaves the marker at 2.
        // Rebinding position 1 after that plays no animation.
        if (position > lastAnimatedPosition) {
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


        // The listener reads the category at the position captured when the row was bound. The
        // extras carry the name as the toolbar title, the category id, and the fixed type
        // "category".
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.startActivity(
                        new Intent(activity, CategoryListActivity.class)
                                .putExtra("toolbarTitle", categories.get(position).getName())
                                .putExtra("id", categories.get(position).getId())
                                .putExtra("type", "category")
                );
            }
        });
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }
    /**
     * Looks up the row's container, title, count and image views once, when the row is inflated,
     * so binding only sets their contents.
     */
    public class CategoryViewHolder extends RecyclerView.ViewHolder {
        private final RelativeLayout container;
        private final TextView title;
        RoundedImageView image;
        private final TextView count;
        public CategoryViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.relativelayout_category_adapter);
            title = itemView.findViewById(R.id.textViewName_category_adapter);
            count = itemView.findViewById(R.id.textView_categoryCount_category_adapter);
            image = itemView.findViewById(R.id.imageView_category_adapter);
        }
    }
}
