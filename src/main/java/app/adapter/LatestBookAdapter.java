/*
 * Binds Book objects into rows showing cover, title, author, rating, rating count and an HTML
 * description, and opens BookDetailActivity when a row is tapped. The activity given to the
 * constructor inflates rows, resolves strings and launches the detail screen. The type string
 * passes through to that screen unchanged. Each position slides in the first time it is shown,
 * alternating direction between even and odd positions, tracked by lastAnimatedPosition.
 */
package app.adapter;

import android.app.Activity;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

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

public class LatestBookAdapter extends RecyclerView.Adapter<LatestBookAdapter.BookViewHolder> {

    /**
     * Highest position animated so far. The value -1 means none yet, so position 0 animates on its
     * first bind.
     */
    private int lastAnimatedPosition = -1;

    private final Activity activity;
    private final List<Book> books;
    /**
     * Forwarded unchanged as the "type" extra of the detail intent.
     */
    private final String type;

    public LatestBookAdapter(Activity ctx, List<Book> books, String type) {
        this.activity = ctx;
        this.books = books;
        this.type = type;
    }

    public class BookViewHolder extends RecyclerView.ViewHolder {
        private final RelativeLayout container;
        private final RoundedImageView coverImage;
        private final TextView titleView;
        private final TextView authorView;
        private final RatingView ratingBar;
        private final TextView ratingCountView;
        private final TextView viewCountView;
        private final TextView descriptionView;
        private final LinearLayout listLayout;
        private final LinearLayout viewLayout ;

        public BookViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.relativeLayout_latestListView_adapter);
            coverImage = itemView.findViewById(R.id.imageView_latestListView_adapter);
            titleView = itemView.findViewById(R.id.textView_name_latestListView_adapter);
            authorView = itemView.findViewById(R.id.textView_author_latestListView_adapter);
            ratingBar = itemView.findViewById(R.id.ratingBar_latestListView_adapter);
            ratingCountView = itemView.findViewById(R.id.textView_ratingCount_latestListView_adapter);
            viewCountView = itemView.findViewById(R.id.textView_view_latestListView_adapter);
            descriptionView = itemView.findViewById(R.id.textView_description_latestListView_adapter);
            listLayout = itemView.findViewById(R.id.linearLayout_latest_listview_adapter);
            viewLayout = itemView.findViewById(R.id.linearLayout_view_latest_listview_adapter);
        }
    }

    @Override
    public LatestBookAdapter.BookViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(activity).inflate(R.layout.latest_fav_adapter, parent, false);
        return new BookViewHolder(v);
    }

    @Override
    public void onBindViewHolder(LatestBookAdapter.BookViewHolder holder, final int position) {
        // Hidden on every bind, so a recycled row always starts with both layouts gone, and
        // nothing in this adapter shows them again.
        holder.listLayout.setVisibility(View.GONE);
        holder.viewLayout.setVisibility(View.GONE);

        holder.titleView.setText(books.get(position).getBookTitle());
        holder.titleView.setTypeface(BookDownloadUtils.bookTypeface);
        holder.authorView.setText(activity.getString(R.string.author_by) + " " + books.get(position).getAuthorName());
        holder.ratingCountView.setText(books.get(position).getRatingCount());
        holder.viewCountView.setText(books.get(position).getBookViews());
        // The description is parsed as HTML, so its tags render as formatting instead of appearing
        // as text.
        holder.descriptionView.setText(Html.fromHtml(books.get(position).getBookDescription()));
        // The rating is stored as a string and must parse as a float, for example "4.5". A
        // non-numeric string makes parseFloat throw and the bind fail.
        holder.ratingBar.setRating(Float.parseFloat(books.get(position).getRating()));
        // Picasso shows the placeholder while the cover loads and cancels any earlier load into
        // this recycled image view.
        RequestCreator builder = Picasso.get().load(books.get(position).getBookCoverImg());
        builder.placeholder(R.drawable.placeholder_portable);
        builder.into(holder.coverImage);
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The extras carry the book id, the position captured at bind time, and the
                // adapter's type.
                activity.startActivity(new Intent(activity, BookDetailActivity.class)
                        .putExtra("bookId",books.get(position).getId())
                        .putExtra("position", position)
                        .putExtra("type", type));
            }
        });
        // Only positions beyond the last animated one animate, so scrolling back shows rows
        // without motion. For example, binding 0 animates from the right, 1 from the left and 2
        // from the right; binding 1 again afterwards skips because 1 is not greater than 2.
        if (position > lastAnimatedPosition) {

            if (position%2 == 0) {

                Animation animation = AnimationUtils.loadAnimation(activity, R.anim.up_from_bottom_right);
                holder.itemView.startAnimation(animation);
                lastAnimatedPosition = position;

            } else {
                Animation animation = AnimationUtils.loadAnimation(activity, R.anim.up_from_bottom_left);
                holder.itemView.startAnimation(animation);
                lastAnimatedPosition = position ;

            }
        }

    }

    @Override
    public int getItemCount() {
        return books.size();
    }

}
