/*
 * Lists the comments of the first book in the list it is given, one row per comment, showing the
 * user name, the date and the text. Any books after the first are ignored. The list must hold at
 * least one book: with an empty list, both the count and the binding throw
 * IndexOutOfBoundsException.
 */
package app.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melrevel.R;

import app.model.Book;

import java.util.List;

public class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.CommentViewHolder> {

    private final Activity activity;
    private final List<Book> books;

    public CommentAdapter(Activity activity, List<Book> books) {
        this.activity = activity;
        this.books = books;
    }

    @Override
    public CommentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.comment_adapter, parent, false);
        return new CommentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CommentViewHolder holder, int position) {
        // The position indexes the first book's comment list, not the book list.
        holder.userName.setText(books.get(0).getComments().get(position).getUserName());
        holder.date.setText(books.get(0).getComments().get(position).getDate());
        holder.comment.setText(books.get(0).getComments().get(position).getText());

    }

    @Override
    public int getItemCount() {
        // The row count is the first book's comment count, so a book with no comments gives an
        // empty list.
        return books.get(0).getComments().size();
    }

    public class CommentViewHolder extends RecyclerView.ViewHolder {
        private final TextView userName;
        private final TextView date;
        private final TextView comment;

        public CommentViewHolder(View itemView) {
            super(itemView);
            userName = itemView.findViewById(R.id.textView_userName_comment_adapter);
            date = itemView.findViewById(R.id.textView_date_comment_adapter);
            comment = itemView.findViewById(R.id.textView_comment_adapter);
        }
    }
}
