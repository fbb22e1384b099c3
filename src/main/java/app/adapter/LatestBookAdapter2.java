/*
 * Shows Book2 entries as list rows from latest_listview_adapter: cover, title in the shared book
 * typeface, author line and HTML-rendered description. Tapping a row opens BookDetailActivity with
 * the book id, the bound position and the list type as extras. New rows slide in once as the list
 * grows downward, alternating direction by position parity. Each row also checks the app's files
 * directory for a downloaded EPUB of that book and, if found, shows a delete button that removes
 * it and refreshes the whole list.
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

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.github.ornolfr.ratingview.RatingView;
import com.makeramen.roundedimageview.RoundedImageView;
import com.melrevel.Activity.BookDetailActivity;
import com.melrevel.R;
import com.melrevel.Util.BookDownloadUtils;

import java.io.File;
import java.util.List;

public class LatestBookAdapter2 extends RecyclerView.Adapter<LatestBookAdapter2.BookViewHolder> {
    private final Activity activity;
    private final List<app.model.Book2> books;
    private final String listType;
    /**
     * Highest position that has played its entrance animation; starting at -1 lets position 0
     * animate on its first bind.
     */
    private int lastAnimatedPosition = -1;

    public LatestBookAdapter2(Activity activity, List<app.model.Book2> books, String listType) {
        this.activity = activity;
        this.books = books;
        this.listType = listType;
    }

    @Override
    public BookViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return new BookViewHolder(LayoutInflater.from(activity).inflate(R.layout.latest_listview_adapter, parent, false));
    }

    @Override
    public void onBindViewHolder(BookViewHolder bookViewHolder, final int position) {
        bookViewHolder.title.setText(books.get(position).getTitle());
        bookViewHolder.title.setTypeface(BookDownloadUtils.bookTypeface);
        bookViewHolder.author.setText(activity.getString(R.string.author_by) + " " + books.get(position).getAuthor());
        // The description is parsed as HTML, so tags in it render as styling instead of showing as
        // text.
        bookViewHolder.description.setText(Html.fromHtml(books.get(position).getDescription()));

        Glide.with(activity)
                .load(books.get(position).getCoverUrl())
                .thumbnail(.5f)
                .centerCrop()
                .placeholder(R.drawable.placeholder_portable)
                .into(bookViewHolder.cover);


        bookViewHolder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The extras carry the index captured at bind time together with the list type
                // given to the constructor.
                activity.startActivity(new Intent(activity, BookDetailActivity.class)
                        .putExtra("bookId", books.get(position).getId()).putExtra("position", position)
                        .putExtra("type", listType));
            }
        });

        // Only positions beyond the furthest one animated so far play, so scrolling back up does
        // not replay it; after rows 0 to 5 animate, rebinding row 3 skips the animation.
        if (position > lastAnimatedPosition) {
            // Even positions rise from the bottom right, odd ones from the bottom left.
            if (position % 2 == 0) {
                Animation animation = AnimationUtils.loadAnimation(activity, R.anim.up_from_bottom_right);
                bookViewHolder.itemView.startAnimation(animation);
                lastAnimatedPosition = position;
            } else {
                Animation animation = AnimationUtils.loadAnimation(activity, R.anim.up_from_bottom_left);
                bookViewHolder.itemView.startAnimation(animation);
                lastAnimatedPosition = position;
            }
        }


        //delete button
        String bookPath1 = activity.getFilesDir()
                .getAbsolutePath() + "/AndroidEBook/filename-" + books.get(position).getId() + ".epub";
        // For book id 42 the first path is <files dir>/AndroidEBook/filename-42.epub and this one
        // is the same name with a second .epub suffix.
        String bookPath2 = activity.getFilesDir()
                .getAbsolutePath() + "/AndroidEBook/filename-" + books.get(position).getId() + ".epub" + ".epub";

        final File file = new File(bookPath1);
        final File file2 = new File(bookPath2);
        // The single-suffix file is checked first; the double-suffix file is only offered for
        // deletion when the first is absent.
        if (file.exists()) {
            bookViewHolder.deleteButton.setVisibility(View.VISIBLE);
            bookViewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (file.delete()) {
                        Toast.makeText(activity.getBaseContext(), activity.getBaseContext().getString(R.string.successfully_deleted_file),
                                Toast.LENGTH_SHORT).show();
                        // Rebinding every row re-runs the existence check, so this row's button
                        // disappears once its file is gone.
                        notifyDataSetChanged();
                    } else {
                        Toast.makeText(activity.getBaseContext(), activity.getBaseContext().getString(R.string.failed_deleted_file),
                                Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else if (file2.exists()) {
            bookViewHolder.deleteButton.setVisibility(View.VISIBLE);
            bookViewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (file2.delete()) {
                        Toast.makeText(activity.getBaseContext(), activity.getBaseContext().getString(R.string.successfully_deleted_file),
                                Toast.LENGTH_SHORT).show();
                        notifyDataSetChanged();
                    } else {
                        Toast.makeText(activity.getBaseContext(), activity.getBaseContext().getString(R.string.failed_deleted_file),
                                Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            // Explicitly hidden because a recycled holder may still show the button from a book
            // that had a file.
            bookViewHolder.deleteButton.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return books.size();
    }

    public class BookViewHolder extends RecyclerView.ViewHolder {
        private final RoundedImageView cover;
        private final TextView title, author, description, deleteButton;
        private final RelativeLayout layout;

        public BookViewHolder(@NonNull View itemView) {
            super(itemView);
            layout = itemView.findViewById(R.id.relativeLayout_latestListView_adapter);
            cover = itemView.findViewById(R.id.imageView_latestListView_adapter);
            title = itemView.findViewById(R.id.textView_name_latestListView_adapter);
            author = itemView.findViewById(R.id.textView_author_latestListView_adapter);
            RatingView ratingBar = itemView.findViewById(R.id.ratingBar_latestListView_adapter);
            TextView ratingCount = itemView.findViewById(R.id.textView_ratingCount_latestListView_adapter);
            TextView views = itemView.findViewById(R.id.textView_view_latestListView_adapter);
            description = itemView.findViewById(R.id.textView_description_latestListView_adapter);
            deleteButton = itemView.findViewById(R.id.btn_delete_book);

        }
    }
}
