/*
 * Shows related books as cards whose size is derived from the screen width. Tapping a card opens
 * BookDetailActivity for that book and closes the current activity. The constructor computes
 * itemWidth once. Each bind then applies the same size to four views, fills the text, rating and
 * cover, and plays an entry animation.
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
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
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

import java.util.List;

import app.model.Book;

public class RelatedBookAdapter extends RecyclerView.Adapter<RelatedBookAdapter.RelatedViewHolder> {
    private final List<Book> books;
    private final Activity activity;
    private final BookDownloadUtils helper;
    /**
     * Width in pixels from which every card size is derived. It is fixed once the constructor
     * returns.
     */
    private int itemWidth;

    public RelatedBookAdapter(Activity activity, List<Book> books) {
        this.activity = activity;
        this.books = books;
        helper =  new BookDownloadUtils(activity);
        itemWidth = helper.getScreenWidth();
        float scale = 3;
        // Converts 3dp to pixels for this display. At density 2 this gives 6px, so a 1080px-wide
        // screen yields itemWidth = 1080 - 30 = 1050.
        float dpAsPixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, scale, activity.getResources().getDisplayMetrics());
        // Screen width minus five 3dp gaps
        itemWidth = (int) (helper.getScreenWidth() - (5*dpAsPixels));
    }

    @Override
    public int getItemCount() {
        return books.size();
    }
    public class RelatedViewHolder extends RecyclerView.ViewHolder {
        private final RoundedImageView cover;
        private final CardView card;
        private final View background;
        private final View coverContainer;
        private final TextView title;
        private final TextView author;
        private final RatingView ratingBar;
        private final TextView ratingCount;

        public RelatedViewHolder(View itemView) {
            super(itemView);

            cover = itemView.findViewById(R.id.imageView_latest_gridview_adapter);
            card = itemView.findViewById(R.id.cardView_latest_gridview_adapter);
            background = itemView.findViewById(R.id.view_latest_gridView_adapter);
            coverContainer = itemView.findViewById(R.id.viewImage_latest_gridView_adapter);
            title = itemView.findViewById(R.id.textView_title_latest_gridview_adapter);
            author = itemView.findViewById(R.id.textView_author_latest_gridview_adapter);
            ratingBar = itemView.findViewById(R.id.ratingBar_latest_gridview_adapter);
            ratingCount = itemView.findViewById(R.id.textView_ratingCount_latest_gridview_adapter);

        }
    }

    @Override
    public RelatedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.latest_gridview_adapter, parent, false);
        return new RelatedViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RelatedViewHolder holder, final int position) {
        // Each card is a third of itemWidth wide and half of it tall, a 2:3 shape. With itemWidth
        // 1050 that is 350 by 525 pixels. The cover, background and container get the same size so
        // they fill the card.
        holder.card.setLayoutParams(new FrameLayout.LayoutParams(itemWidth/3, itemWidth/2));

        holder.cover.setLayoutParams(new RelativeLayout.LayoutParams(itemWidth/3, itemWidth/2));
        holder.background.setLayoutParams(new RelativeLayout.LayoutParams(itemWidth/3, itemWidth/2));
        holder.coverContainer.setLayoutParams(new RelativeLayout.LayoutParams(itemWidth/3, itemWidth/2));

        holder.title.setText(books.get(position).getTitle());
        holder.title.setTypeface(BookDownloadUtils.bookTypeface);
        holder.author.setText(activity.getString(R.string.author_by) + " "+books.get(position).getAuthor());
        holder.ratingCount.setText(books.get(position).getRatingCount());
        // The rating arrives as a string and is parsed here. A null or non-numeric value throws,
        // and the bind fails.
        holder.ratingBar.setRating(Float.parseFloat(books.get(position).getRating()));
        RequestCreator request = Picasso.get()
                .load(books.get(position).getCoverUrl());
        request.placeholder(R.drawable.placeholder_portable);
        request.into(holder.cover);

        // Unlike BookListAdapter, nothing records which positions have animated, so the animation
        // replays on every bind, including when a row scrolls back into view.
        Animation animation = AnimationUtils.loadAnimation(activity, R.anim.up_from_bottom_left);
        holder.itemView.startAnimation(animation);

        holder.card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // Passes the book's id, its position in this list and the type "related". finish
              // then removes the current activity, so going back does not return to it.
              activity.startActivity(new Intent(activity, BookDetailActivity.class)
                  .putExtra("bookId",books.get(position).getId())
                  .putExtra("position",position)
                  .putExtra("type","related"));
                activity.finish();
            }
        });
    }
}
