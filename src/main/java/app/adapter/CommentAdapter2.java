/*
 * Shows at most two comments of the first book in the supplied list, each as a RecyclerView row
 * with user name, date and text. getItemCount caps the row count using the size of that book's
 * comment list. onBindViewHolder reads comments by row index from the same first book, so the list
 * must hold at least one book.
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

public class CommentAdapter2 extends RecyclerView.Adapter<CommentAdapter2.CommentViewHolder> {

    private final Activity activity;
    private final List<Book> books;

    public CommentAdapter2(final Activity activity, List<Book> books) {
        this.activity=activity;
        this.books=books;
    }

    @Override
    public int getItemCount() {
        // Returns 0 rows for no comments, 1 for one comment and 2 for any larger number, so a book
        // with five comments still yields two rows.
        if(books.get(0).getComments().size()==0){
            return 0;
        }

        if(books.get(0).getComments().size()==1){
            return 1;
        }

        return 2;
    }

    @Override
    public void onBindViewHolder(final CommentViewHolder holder, final int position) {
        // Position here is only ever 0 or 1, because getItemCount never returns more than two.
        holder.userName.setText(books.get(0).getComments().get(position).getUserName());
        holder.date.setText(books.get(0).getComments().get(position).getDate());
        holder.text.setText(books.get(0).getComments().get(position).getText());
    }

    @Override
    public CommentViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(activity)
                .inflate(R.layout.comment_adapter, parent, false);
        return new CommentViewHolder(itemView);
    }



    public class CommentViewHolder extends RecyclerView.ViewHolder{
        private final TextView userName;
        private final TextView date;
        private final TextView text;

        public CommentViewHolder(View itemView) {
            super(itemView);

            userName = itemView.findViewById(R.id.textView_userName_comment_adapter);
            date = itemView.findViewById(R.id.textView_date_comment_adapter);
            text = itemView.findViewById(R.id.textView_comment_adapter);
        }
    }
}
