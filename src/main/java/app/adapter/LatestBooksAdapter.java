/*
 * Shows books, one row per item, with the title, the author, an HTML description and a cover
 * loaded by Glide. Each row slides in once, the first time its position is bound. Tapping a row
 * opens BookDetailActivity and finishes the current screen. On each bind the row also checks app
 * storage for the book's saved file and shows a delete button only when one is found. Deleting the
 * file rebinds the rows so the button state stays in step with storage.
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.github.ornolfr.ratingview.RatingView;
import com.makeramen.roundedimageview.RoundedImageView;
import com.melrevel.Activity.BookDetailActivity;
import com.melrevel.R;
import com.melrevel.Util.BookDownloadUtils;

import app.model.Book;

import java.io.File;
import java.util.List;

public class LatestBooksAdapter extends RecyclerView.Adapter<LatestBooksAdapter.LatestBooksViewHolder> {
    private final Activity activity;
    private final List<Book> books;
    /**
     * Starts at -1 so that position 0 animates on its first bind, and only rises after that.
     */
    private int lastAnimatedPosition = -1;

    public LatestBooksAdapter(Activity activity, List<Book> books) {
        this.activity = activity;
        this.books = books;
    }

    @Override
    public LatestBooksViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.latest_listview_adapter, parent, false);
        return new LatestBooksViewHolder(view);
    }

    @Override
    public void onBindViewHolder(LatestBooksViewHolder holder, final int position) {
        holder.title.setText(books.get(position).getTitle());
        holder.title.setTypeface(BookDownloadUtils.bookTypeface);
        holder.author.setText(activity.getString(R.string.author_by) + " " + books.get(position).getAuthor());
        // The description is parsed as HTML, so markup such as paragraph and bold tags is rendered
        // instead of shown as text.
        holder.description.setText(Html.fromHtml(books.get(position).getDescription()));

        // thumbnail(0.5f) shows a half-resolution load first, while the full cover is still
        // loading, and the placeholder is shown before either arrives.
        Glide.with(activity)
                .load(books.get(position).getImageUrl())
                .thumbnail(0.5f)
                .centerCrop()
                .placeholder(R.drawable.placeholder_portable)
                .into(holder.image);

        // The alternation matches CategoryAdapter: even positions come in from the right and odd
        // positions from the left, each only once.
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

        // Passes the book id, the captured row position and the fixed type "related", then
        // finishes this activity so it is removed from the back stack.
        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.startActivity(
                        new Intent(activity, BookDetailActivity.class)
                                .putExtra("bookId", books.get(position).getBookId())
                                .putExtra("position", position)
                                .putExtra("type", "related")
                );

                activity.finish();
            }
        });
        // For book id 7 this is the files directory followed by "/AndroidEBook/filename-7.epub".
        // The next line builds the same path with a second ".epub" suffix.
        String filePath = activity.getFilesDir().getAbsolutePath() + "/AndroidEBook/filename-" + books.get(position).getBookId() + ".epub";
        String fileTempPath = activity.getFilesDir().getAbsolutePath() + "/AndroidEBook/filename-" + books.get(position).getBookId() + ".epub.epub";
        final File file = new File(filePath);
        final File fileTemp = new File(fileTempPath);

        // The main path is checked first. When both files exist, the button deletes only the main
        // file, and the second file is handled on the next bind.
        if (file.exists()) {
            holder.deleteButton.setVisibility(View.VISIBLE);
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (file.delete()) {
                        Toast.makeText(activity.getBaseContext(), activity.getBaseContext().getString(R.string.successfully_deleted_file), Toast.LENGTH_SHORT).show();
                        // Rebinding every row re-runs these file checks, so the button hides once
                        // neither file is left.
                        notifyDataSetChanged();
                    } else {
                        Toast.makeText(activity.getBaseContext(), activity.getBaseContext().getString(R.string.failed_deleted_file), Toast.LENGTH_SHORT).show();
                    }
                }
            });

        } else if (fileTemp.exists()) {
            holder.deleteButton.setVisibility(View.VISIBLE);
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (fileTemp.delete()) {
                        Toast.makeText(activity.getBaseContext(), activity.getBaseContext().getString(R.string.successfully_deleted_file), Toast.LENGTH_SHORT).show();
                        notifyDataSetChanged();
                    } else {
                        Toast.makeText(activity.getBaseContext(), activity.getBaseContext().getString(R.string.failed_deleted_file), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            // This must be set explicitly because holders are recycled. Without it, a row whose
            // book has no file would keep the visible button and the delete listener of the row it
            // last showed.
            holder.deleteButton.setVisibility(View.GONE);
        }

    }

    @Override
    public int getItemCount() {
        return books.size();
    }


    public class LatestBooksViewHolder extends RecyclerView.ViewHolder     {
        private final RelativeLayout layout;
        private final RoundedImageView image;
        private final TextView title;
        private final TextView author;
        private final TextView description;
        /**
         * A TextView that acts as the delete button. Its visibility and click listener are set on
         * every bind.
         */
        private final TextView deleteButton;

        public LatestBooksViewHolder(View itemView) {
            super(itemView);
            layout = itemView.findViewById(R.id.relativeLayout_latestListView_adapter);
            image = itemView.findViewById(R.id.imageView_latestListView_adapter);
            title = itemView.findViewById(R.id.textView_name_latestListView_adapter);
            author = itemView.findViewById(R.id.textView_author_latestListView_adapter);
            RatingView ratingBar = itemView.findViewById(R.id.ratingBar_latestListView_adapter);
            TextView ratingCount = itemView.findViewById(R.id.textView_ratingCount_latestListView_adapter);
            TextView viewCount = itemView.findViewById(R.id.textView_view_latestListView_adapter);
            description = itemView.findViewById(R.id.textView_description_latestListView_adapter);
            deleteButton = itemView.findViewById(R.id.btn_delete_book);
        }


    }

}
