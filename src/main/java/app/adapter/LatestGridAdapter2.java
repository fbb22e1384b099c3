/*
 * Shows Book2 entries as grid cards from latest_home_gridview_adapter: cover loaded by Picasso,
 * title in the shared book typeface, author line, rating count text and a star rating. Every bind
 * plays the up_from_bottom_left entrance animation, including rebinds of cards scrolled back into
 * view. Tapping a card opens BookDetailActivity with the book id, the bound position and the list
 * type as extras.
 */
package app.adapter;

import android.app.Activity;
import android.content.Intent;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.github.ornolfr.ratingview.RatingView;
import com.makeramen.roundedimageview.RoundedImageView;
import com.melrevel.Activity.BookDetailActivity;
import com.melrevel.R;
import com.melrevel.Util.BookDownloadUtils;
import com.squareup.picasso.Picasso;

import java.util.List;

public class LatestGridAdapter2 extends RecyclerView.Adapter<LatestGridAdapter2.GridViewHolder> {
    private final Activity activity;
    private final List<app.model.Book2> books;
    private final String listType;
    private BookDownloadUtils utils;

    /**
     * The constructor keeps the activity, list and list type; the adapter reads the caller's list
     * directly on each bind.
     */
    public LatestGridAdapter2(Activity activity, List<app.model.Book2> books, String listType) {
        this.activity = activity;
        this.books = books;
        utils = new BookDownloadUtils(activity);
        utils.getScreenWidth();
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, activity.getResources().getDisplayMetrics());
        utils.getScreenWidth();
        this.listType = listType;
        utils = new BookDownloadUtils(activity);
    }

    @Override
    public GridViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new GridViewHolder(LayoutInflater.from(activity).inflate(R.layout.latest_home_gridview_adapter, parent, false));
    }

    @Override
    public void onBindViewHolder(GridViewHolder gridViewHolder, int position) {
        gridViewHolder.title.setText(books.get(position).getTitle());
        gridViewHolder.title.setTypeface(BookDownloadUtils.bookTypeface);
        gridViewHolder.author.setText(activity.getString(R.string.author_by) + " " + books.get(position).getAuthor());
        gridViewHolder.ratingCount.setText(books.get(position).getRatingCount());
        // The rating arrives as a string and is parsed on every bind, e.g. "4.5" becomes 4.5f; a
        // value that is not a number makes parseFloat throw and the bind fails.
        gridViewHolder.rating.setRating(Float.parseFloat(books.get(position).getRating()));

        // Picasso.get() uses the library's shared instance; the placeholder shows until the cover
        // arrives.
        Picasso.get()
                .load(books.get(position).getCoverUrl())
                .placeholder(R.drawable.placeholder_portable)
                .into(gridViewHolder.cover);

        // The animation is loaded fresh on each bind and started on the card's root view, with no
        // record of which positions already played it.
        Animation animation = AnimationUtils.loadAnimation(activity, R.anim.up_from_bottom_left);
        gridViewHolder.itemView.startAnimation(animation);

        gridViewHolder.card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The index is the one captured at bind time, read against the list when the card
                // is tapped.
                activity.startActivity(new Intent(activity, BookDetailActivity.class)
                        .putExtra("bookId", books.get(position).getId()).putExtra("position", position)
                        .putExtra("type", listType));
            }
        });
    }

    @Override
    public int getItemCount() {
        return books.size();
    }

    public class GridViewHolder extends RecyclerView.ViewHolder {
        private final CardView card;
        private final RoundedImageView cover;
        private final TextView title, author, ratingCount;
        private final RatingView rating;

        public GridViewHolder(@NonNull View itemView) {
            super(itemView);
            cover = itemView.findViewById(R.id.imageView_latest_gridview_adapter);
            card = itemView.findViewById(R.id.cardView_latest_gridview_adapter);
            View view = itemView.findViewById(R.id.view_latest_gridView_adapter);
            View viewImage = itemView.findViewById(R.id.viewImage_latest_gridView_adapter);
            title = itemView.findViewById(R.id.textView_title_latest_gridview_adapter);
            author = itemView.findViewById(R.id.textView_author_latest_gridview_adapter);
            rating = itemView.findViewById(R.id.ratingBar_latest_gridview_adapter);
            ratingCount = itemView.findViewById(R.id.textView_ratingCount_latest_gridview_adapter);
        }
    }
}
