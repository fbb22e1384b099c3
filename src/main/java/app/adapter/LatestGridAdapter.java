/*
 * Lays out books as grid tiles showing a cover, title, author, rating and rating count, sized from
 * the screen width so that three tiles fit across. The constructor computes itemSize once from the
 * display width. onBindViewHolder gives the card and its inner views a width of one third and a
 * height of one half of itemSize, then fills in the book's details. Tapping a tile opens the book
 * detail screen with the book id, its position and the type string passed to the constructor. The
 * same entry animation plays on every bind.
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
import app.model.Book2;

import java.util.List;

public class LatestGridAdapter extends RecyclerView.Adapter<LatestGridAdapter.GridViewHolder> {

    private final Activity activity;
    private final List<Book2> items;

    private final String type;
    /**
     * Used here only to read the screen width.
     */
    private final BookDownloadUtils displayUtil;
    /**
     * Screen width in pixels less five 3dp paddings. For example, a width of 1080 px with 9 px
     * padding gives 1080 - 45 = 1035, which makes tiles 345 px wide and 517 px tall.
     */
    private int itemSize;

    public LatestGridAdapter(final Activity activity, final List<Book2> items, String type) {
        this.activity=activity;
        this.items=items;
        displayUtil = new BookDownloadUtils(activity);
        itemSize = displayUtil.getScreenWidth();
        float dpValue = 3;
        // Converts 3dp to pixels using the display density, giving 9 px at density 3.0.
        float padding = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dpValue,
                activity.getResources().getDisplayMetrics());
        // screen width minus five paddings, shared by three columns
        itemSize = (int) (displayUtil.getScreenWidth() - (padding * 5));
        this.type=type;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(final GridViewHolder holder, final int position) {
        // The layout params are set again on every bind, so a recycled tile always takes the
        // computed size. Integer division drops any remainder, so 1035 / 2 gives 517.
        holder.card.setLayoutParams(new FrameLayout.LayoutParams((itemSize)/3, (itemSize)/2));
        holder.cover.setLayoutParams(new RelativeLayout.LayoutParams((itemSize)/3, (itemSize)/2));
        holder.container.setLayoutParams(new RelativeLayout.LayoutParams((itemSize)/3, (itemSize)/2));
        holder.imageContainer.setLayoutParams(new RelativeLayout.LayoutParams((itemSize)/3, (itemSize)/2));

        holder.title.setText(items.get(position).getTitle());
        holder.title.setTypeface(BookDownloadUtils.bookTypeface);
        holder.author.setText(activity.getString(R.string.author_by)+" "+items.get(position).getAuthor());
        holder.ratingCount.setText(items.get(position).getRatingCount());
        // The rating string is parsed as a float. Float.parseFloat throws NumberFormatException
        // for non-numeric text and NullPointerException for null.
        holder.rating.setRating(Float.parseFloat(items.get(position).getRating()));
        com.squareup.picasso.RequestCreator creator = com.squareup.picasso.Picasso.get().load(items.get(position).getCover());
        creator.placeholder(R.drawable.placeholder_portable);
        creator.into(holder.cover);

        // No animated positions are recorded, unlike the list adapters, so this animation replays
        // whenever a tile is rebound, including while scrolling back.
        Animation animation = AnimationUtils.loadAnimation(activity, R.anim.up_from_bottom_left);
        holder.itemView.startAnimation(animation);

        holder.card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the book id, the position captured at bind time and the type string from
                // the constructor.
                activity.startActivity(new Intent(activity, BookDetailActivity.class)
                        .putExtra("bookId",items.get(position).getId())
                    .putExtra("position", position)
                .putExtra("type", type));
            }
        });
    }

    @Override
    public GridViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(activity)
                .inflate(R.layout.latest_gridview_adapter, parent, false);
        return new GridViewHolder(itemView);
    }



    public class GridViewHolder extends RecyclerView.ViewHolder{
        private final RoundedImageView cover;
        private final CardView card;
        private final View container;
        private final View imageContainer;
        private final TextView title;
        private final TextView author;
        private final RatingView rating;
        private final TextView ratingCount;


        public GridViewHolder(View itemView) {
            super(itemView);

            cover = itemView.findViewById(R.id.imageView_latest_gridview_adapter);
            card = itemView.findViewById(R.id.cardView_latest_gridview_adapter);
            container = itemView.findViewById(R.id.view_latest_gridView_adapter);
            imageContainer = itemView.findViewById(R.id.viewImage_latest_gridView_adapter);
            title = itemView.findViewById(R.id.textView_title_latest_gridview_adapter);
            author = itemView.findViewById(R.id.textView_author_latest_gridview_adapter);
            rating = itemView.findViewById(R.id.ratingBar_latest_gridview_adapter);
            ratingCount = itemView.findViewById(R.id.textView_ratingCount_latest_gridview_adapter);
        }
    }
}
