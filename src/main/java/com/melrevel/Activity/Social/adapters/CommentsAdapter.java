/*
 * Shows a list of comments in a RecyclerView, with one row per SocialCommentList entry. Each row
 * shows the commenter's name, initials derived by getInitials, the comment text with HTML line
 * breaks turned into newlines, and the comment date reformatted for display. Rows are created from
 * a single layout, and binding casts every holder to CommentViewHolder.
 */
package com.melrevel.Activity.Social.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melrevel.Activity.Social.DataModel.SocialCommentList;
import com.melrevel.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class CommentsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Shared across calls: getInitials sets this only for multi-word names, so it keeps the last
     * word's initial from the most recent such call.
     */
    private char lastInitial;

    public class CommentViewHolder extends RecyclerView.ViewHolder {

        TextView commentView;
        TextView timeView;
        TextView nameView;
        TextView initialsView;

        public CommentViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.tv_commenters_name);
            commentView = itemView.findViewById(R.id.tv_comment);
            timeView = itemView.findViewById(R.id.tv_comment_time);
            initialsView = itemView.findViewById(R.id.tv_comment_user_initials);
        }
    }


    /**
     * This empty default is replaced by the constructor's list, and getItemCount reads the list's
     * size directly.
     */
    List<SocialCommentList> comments = Collections.emptyList();


    /**
     * The context is not kept, and the list is stored as given, not copied.
     */
    public CommentsAdapter(Context context, List<SocialCommentList> data) {
        comments = data;
    }

    @Override
    public int getItemCount() {
        return comments.size();
    }

    /**
     * Splits on single spaces and takes the first letter of the first and last words, so any
     * middle words are skipped. For example, "Ada King Lovelace" gives "AL" and "Ada" gives "A".
     * The name must be non-null.
     */
    public String getInitials(String name){

        String[] splitStr = name.split(" ");
        char firstInitial='\0';
        // A name of spaces alone splits into no words at all.
        String firstName = splitStr.length > 0 ? splitStr[0] : "";
        // An empty first word, from an empty name, a name of spaces or a leading space, leaves
        // firstInitial as '\0'.
        // For example, " Ada" gives '\0' followed by 'A'.
        try {
            firstInitial = firstName.charAt(0); // First Character
        } catch (StringIndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        if (splitStr.length>1){
            System.out.println("First character of first name: "+firstInitial);
            String lastName = splitStr[splitStr.length - 1];
            // The last word is never empty here, because split drops trailing empty strings. For
            // example, "Ada " splits into just ["Ada"] and takes the single-word branch.
            lastInitial = lastName.charAt(0);

            System.out.println("First character of last name: "+lastInitial);
            // The "" forces string concatenation: adding the two chars directly would sum their
            // codes as an int.
            return firstInitial + "" +lastInitial;
        } else {
            System.out.println("First character name: " + firstInitial);
            return String.valueOf(firstInitial);
        }
    }


    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
          final SocialCommentList comment = comments.get(position);
          String name = comment.comment_users_name;
          ((CommentViewHolder) holder).nameView.setText(name);
          ((CommentViewHolder) holder).initialsView.setText(getInitials(name));
          // Turns the server's HTML line breaks into real newlines so the TextView wraps where the
          // author broke lines.
          String commentText = comment.text_comment.replaceAll("<br />", "\n");
          ((CommentViewHolder) holder).commentView.setText(commentText);

            // Reads only a leading year-month-day; parse stops after the pattern, so any
            // time-of-day text that follows is ignored.
            SimpleDateFormat serverFormat = new SimpleDateFormat("yyyy-MM-dd");
            try {
                Date date = serverFormat.parse(comment.comment_time);
                Log.d("Date", date.toString());

                SimpleDateFormat shownFormat = new SimpleDateFormat("EEE, MMM d, yyyy");
                String shownDate = shownFormat.format(date);

                ((CommentViewHolder) holder).timeView.setText(shownDate);
            } catch (ParseException e) {
                // On a date that cannot be parsed, timeView is not set, so it keeps whatever text
                // the view already had.
                e.printStackTrace();
            }

    }

    /**
     * Only one row type exists, which is why onBindViewHolder can cast every holder to
     * CommentViewHolder.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {


        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.comments_item, parent, false);

        RecyclerView.ViewHolder viewHolder = new CommentViewHolder(view);
        return viewHolder;
    }
}
