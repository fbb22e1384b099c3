/*
 * Lists books as rows showing a cover, title, author and HTML description, and opens the book
 * detail screen when a row is tapped. A delete button appears when the book's downloaded epub file
 * exists in app storage. onBindViewHolder fills the row and plays an entry animation, using
 * lastAnimatedPosition so that each position animates only on its first bind. It then checks two
 * file paths derived from the book id to decide whether to show the button. A successful delete
 * calls notifyDataSetChanged, so every row is rebound and the button is hidden for the removed
 * file.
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

import com.github.ornolfr.ratingview.RatingView;
import com.makeramen.roundedimageview.RoundedImageView;
import com.melrevel.Activity.BookDetailActivity;
import com.melrevel.R;
import com.melrevel.Util.BookDownloadUtils;
import app.model.Book2;

import java.io.File;
import java.util.List;

public class LatestListAdapter extends RecyclerView.Adapter<LatestListAdapter.LatestListViewHolder> {

    private final Activity activity;
    private final List<Book2> books;
    private final String type;

    /**
     * Furthest position animated so far. It starts at -1 so that row 0 animates.
     */
    private int lastAnimatedPosition = -1;


    public LatestListAdapter(final Activity activity, final List<Book2> books,String type) {
        this.activity=activity;
        this.books=books;
        this.type = type;
    }

    @Override
    public int getItemCount() {
        return books.size();
    }

    @Override
    public void onBindViewHolder(LatestListViewHolder holder, final int position) {
        holder.title.setText(books.get(position).getTitle());
        holder.title.setTypeface(BookDownloadUtils.bookTypeface);
        holder.author.setText(activity.getString(R.string.author_by)+" "+books.get(position).getAuthor());
        // Html.fromHtml turns the description markup into styled text, so the tags are rendered
        // rather than shown as plain text.
        holder.description.setText(Html.fromHtml(books.get(position).getDescription()));
        com.squareup.picasso.RequestCreator creator = com.squareup.picasso.Picasso.get().load(books.get(position).getCover());
        creator.placeholder(R.drawable.placeholder_portable);
        creator.into(holder.cover);

        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the book id, the position captured at bind time and the type string from
                // the constructor.
                activity.startActivity(new Intent(activity, BookDetailActivity.class)
                        .putExtra("bookId",books.get(position).getId())
                        .putExtra("position", position)
                .putExtra("type", type));
            }
        });

        // A row animates only when its position is beyond the previous maximum. Even rows use the
        // right-side animation and odd rows the left, so position 2 rises from the right and
        // position 3 from the left.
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
        // Path under the app's internal files directory in the AndroidEBook folder, such as
        // filename-42.epub for book id 42. The second path is the same with .epub appended once
        // more, as in filename-42.epub.epub.
        String filePath = activity.getFilesDir().getAbsolutePath() + "/AndroidEBook/" + "filename-"+ books.get(position).getId() + ".epub";
        String test = activity.getFilesDir().getAbsolutePath() + "/AndroidEBook/" + "filename-"+ books.get(position).getId() + ".epub" + ".epub";
        File file = new File(filePath);
        File file2 = new File(test);


        // The first path is checked first, and the second only when the first file is absent, so
        // at most one file per row is offered for deletion.
        if (file.exists()){
            holder.deleteButton.setVisibility(View.VISIBLE);
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // File.delete returns false instead of throwing when it cannot remove the
                    // file. That shows the failure toast and skips the refresh.
                    if (file.delete()){
                        Toast.makeText(activity.getBaseContext(), activity.getBaseContext().getString(R.string.successfully_deleted_file), Toast.LENGTH_SHORT).show();
                    notifyDataSetChanged();
                    }else {
                        Toast.makeText(activity.getBaseContext(), activity.getBaseContext().getString(R.string.failed_deleted_file), Toast.LENGTH_SHORT).show();
                    }

                }
            });

        }else if (file2.exists()){
            holder.deleteButton.setVisibility(View.VISIBLE);
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (file2.delete()){
                        Toast.makeText(activity.getBaseContext(), activity.getBaseContext().getString(R.string.successfully_deleted_file), Toast.LENGTH_SHORT).show();
                        notifyDataSetChanged();
                    }else {
                        Toast.makeText(activity.getBaseContext(), activity.getBaseContext().getString(R.string.failed_deleted_file), Toast.LENGTH_SHORT).show();
                    }
                }
            });

        }else {
            // The button must be hidden here because a recycled holder may still show it from an
            // earlier book that had a file.
            holder.deleteButton.setVisibility(View.GONE);
        }
    }

    @Override
    public LatestListViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(activity)
                .inflate(R.layout.latest_listview_adapter, parent, false);
        return new LatestListViewHolder(itemView);
    }



    public class LatestListViewHolder extends RecyclerView.ViewHolder {
        private final RoundedImageView cover;
        private final TextView description;
        private final RelativeLayout container;
        private final TextView title;
        private final TextView author;
        private final TextView deleteButton;

        public LatestListViewHolder(View itemView) {
            super(itemView);


            container = itemView.findViewById(R.id.relativeLayout_latestListView_adapter);
            cover = itemView.findViewById(R.id.imageView_latestListView_adapter);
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
