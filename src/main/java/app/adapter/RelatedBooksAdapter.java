/*
 * Shows related books as grid cards, with the title, the author, a rating count and a star rating,
 * and a cover loaded by Picasso. Every bind plays the slide-in animation again. Tapping a card
 * opens BookDetailActivity for that book while the current screen stays open.
 */
package app.adapter;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.github.ornolfr.ratingview.RatingView;
import com.makeramen.roundedimageview.RoundedImageView;
import com.melrevel.Activity.BookDetailActivity;
import com.melrevel.R;
import com.melrevel.Util.BookDownloadUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import app.model.Book;

import java.util.List;

public class RelatedBooksAdapter extends RecyclerView.Adapter<RelatedBooksAdapter.RelatedBooksViewHolder> {
    private final Activity activity;
    private final BookDownloadUtils helper;
    private final List<Book> books;

    public RelatedBooksAdapter(Activity activity, List<Book> books) {
        this.activity = activity;
        this.books = books;
        // The helper is built from the activity, and the constructor uses it to read the screen
        // width.
        helper = new BookDownloadUtils(activity);

        int screenWidth = helper.getScreenWidth();

        // Converts 3dp to pixels for this display. At a density of 3 that gives 9 pixels.
        float padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                3, activity.getResources().getDisplayMetrics());
        // Computes (width - 9 * padding) / 2, truncated. With a 1080 px screen and 9 px of
        // padding: (1080 - 81) / 2 = 499.5, which becomes 499.
        screenWidth = (int) ((helper.getScreenWidth() - padding * 9) / 2);

    }

    @Override
    public RelatedBooksViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(activity).inflate(R.layout.lrelated_gridview_adapter, parent, false);
        return new RelatedBooksViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RelatedBooksViewHolder holder, final int position) {

        holder.title.setText(books.get(position).getTitle());
        holder.title.setTypeface(BookDownloadUtils.bookTypeface);
        holder.author.setText(activity.getString(R.string.author_by) + " " + books.get(position).getAuthor());
        holder.ratingCount.setText(books.get(position).getRatingCount());
        // The rating string must parse as a float, such as "4.5". A non-numeric string throws
        // NumberFormatException, and null throws NullPointerException.
        holder.rating.setRating(Float.parseFloat(books.get(position).getRating()));


        RequestCreator requestCreator = Picasso.get().load(books.get(position).getImageUrl());
        requestCreator.placeholder(R.drawable.placeholder_portable);
        requestCreator.into(holder.image);


        // Unlike the other adapters there is no position check here, so the animation replays
        // whenever a card is rebound, including when it is scrolled back into view.
        Animation animation = AnimationUtils.loadAnimation(activity, R.anim.up_from_bottom_left);
        holder.itemView.startAnimation(animation);

        holder.card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.startActivity(
                        new Intent(activity, BookDetailActivity.class)
                                .putExtra("bookId", books.get(position).getBookId())
                                .putExtra("position", position)
                                .putExtra("type", "related")
                );
                // Inside the anonymous listener, getClass() names the listener class, not the
                // adapter, for example "app.adapter.RelatedBooksAdapter$1".
                Log.d("class name -- >", getClass().getName());
            }
        });

    }

    @Override
    public int getItemCount() {
        return books.size();
    }

    public class RelatedBooksViewHolder extends RecyclerView.ViewHolder {
        private final RoundedImageView image;
        private final CardView card;
        private final TextView title;
        private final TextView author;
        private final TextView ratingCount;
        private final RatingView rating;

        public RelatedBooksViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.imageView_latest_gridview_adapter);
            card = itemView.findViewById(R.id.cardView_latest_gridview_adapter);
            View viewRoot = itemView.findViewById(R.id.view_latest_gridView_adapter);
            View viewImage = itemView.findViewById(R.id.viewImage_latest_gridView_adapter);
            title = itemView.findViewById(R.id.textView_title_latest_gridview_adapter);
            author = itemView.findViewById(R.id.textView_author_latest_gridview_adapter);
            rating = itemView.findViewById(R.id.ratingBar_latest_gridview_adapter);
            ratingCount = itemView.findViewById(R.id.textView_ratingCount_latest_gridview_adapter);
        }
    }

}
