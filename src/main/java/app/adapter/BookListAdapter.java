/*
 * Shows a list of books as rows whose button and colors follow whether the book's epub file sits
 * in the app's files directory under AndroidEBook, either as filename-<id>.epub or as
 * filename-<id>.epub.epub. onBindViewHolder fills the text and cover, lets bindDownloadState set
 * the button, and makes a row tap call handleBookAction. The button's label is the state these two
 * methods share: handleBookAction reads it to choose between starting a download and opening the
 * file. After a download ends or a file is deleted, notifyDataSetChanged rebinds the rows, so each
 * row's state is read again from the filesystem.
 */
package app.adapter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.folioreader.Config;
import com.folioreader.FolioReader;
import com.folioreader.util.AppUtil;
import com.github.ornolfr.ratingview.RatingView;
import com.makeramen.roundedimageview.RoundedImageView;
import com.melrevel.R;
import com.melrevel.Util.BookDownloadUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.util.List;

import app.model.Book2;

public class BookListAdapter extends RecyclerView.Adapter<BookListAdapter.BookViewHolder> {
    private final List<Book2> books;
    private final Activity activity;
    /**
     * Highest position that has played its entry animation. Starting at -1 lets position 0 animate
     * on its first bind.
     */
    private int lastAnimatedPosition = -1;
    /**
     * Replaced with a new instance on every bind, so handleBookAction uses whichever instance the
     * latest bind left here.
     */
    private BookDownloadUtils downloadUtils;
    /**
     * Static, so every adapter instance shares it. It is reassigned on every bind from the editor
     * of the "login" preferences.
     */
    private static SharedPreferences.Editor prefsEditor;
    private static SharedPreferences prefs;

    public BookListAdapter(Activity activity, List<Book2> books, String type) {
        this.activity = activity;
        this.books = books;
    }

    @Override
    public int getItemCount() {
        return books.size();
    }
    public class BookViewHolder extends RecyclerView.ViewHolder {
        private final RelativeLayout layout;
        private final RoundedImageView cover;
        private final TextView title;
        private final TextView author;
        private final RatingView ratingBar;
        private final TextView ratingCount;
        private final TextView view;
        private final TextView description;
        private final TextView detailsButton;
        private final TextView deleteButton;

        public BookViewHolder(View itemView) {
            super(itemView);

            layout = itemView.findViewById(R.id.relativeLayout_latestListView_adapter);
            cover = itemView.findViewById(R.id.imageView_latestListView_adapter);
            title = itemView.findViewById(R.id.textView_name_latestListView_adapter);
            author = itemView.findViewById(R.id.textView_author_latestListView_adapter);
            ratingBar = itemView.findViewById(R.id.ratingBar_latestListView_adapter);
            ratingCount = itemView.findViewById(R.id.textView_ratingCount_latestListView_adapter);
            view = itemView.findViewById(R.id.textView_view_latestListView_adapter);
            description = itemView.findViewById(R.id.textView_description_latestListView_adapter);
            detailsButton = itemView.findViewById(R.id.btn_details);
            deleteButton = itemView.findViewById(R.id.btn_delete_book);

        }
    }

    @Override
    public BookViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.latest_listview_adapter, parent, false);
        return new BookViewHolder(view);
    }

    @Override
    public void onBindViewHolder(BookViewHolder holder, final int position) {


        // These three objects are built again for each row bound. The tap path in handleBookAction
        // relies on them being set before any row can be tapped.
        downloadUtils = new BookDownloadUtils(activity);
        prefs = activity.getSharedPreferences("login", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        holder.title.setText(books.get(position).getTitle());
        holder.title.setTypeface(BookDownloadUtils.bookTypeface);
        holder.author.setText(activity.getString(R.string.author_by) + " " +books.get(position).getAuthor());
        // Sets the detailsButton label that handleBookAction later reads to decide what a tap
        // does.
        bindDownloadState(holder, position);
        RequestCreator req = Picasso.get()
                .load(books.get(position).getCoverUrl());
                req.placeholder(R.drawable.placeholder_portable);
       req.into(holder.cover);
       // The listener captures the position and holder of this bind. A tap works with the book at
       // that position and writes progress to this holder's labels.
       holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBookAction(books.get(position), holder.detailsButton, holder.description);
            }
        });
        //Animate the RecyclerView item the first time it is shown
        if (position > lastAnimatedPosition) {
            // Even positions rise from the bottom right and odd ones from the bottom left. For
            // example, binding 0, 1, 2 animates right, left, right and leaves lastAnimatedPosition
            // at 2, so rebinding position 1 later plays nothing.
            if(position % 2 == 0) {
                Animation animation = AnimationUtils.loadAnimation(activity, R.anim.up_from_bottom_right);
                holder.itemView.startAnimation(animation);
                lastAnimatedPosition = position;
            } else {
                Animation animation = AnimationUtils.loadAnimation(activity, R.anim.up_from_bottom_left);
                holder.itemView.startAnimation(animation);
                lastAnimatedPosition = position;
            }
        }


    }

    /**
     * Dispatches on the action label's text. It either starts a download and tracks its progress
     * on that label, or opens the already stored file in FolioReader.
     */
    void handleBookAction(Book2 book,TextView action, TextView description){
        String checkAction = action.getText().toString();
        Log.d("action",checkAction);
        // Matches both "Download Book" and the "Downloading N%" labels the receiver writes. The
        // "Open / Read Book" label falls through to the open branch.
        if(checkAction.contains("Download")){
            downloadUtils.downloadBook(
                    book.getId(),
                    book.getTitle(),
                    book.getCoverUrl(),
                    book.getAuthor(),
                    book.getFileUrl(),
                    "epub");
            BroadcastReceiver onBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A missing extra also reads as 0, which updates nothing.
                    int currentSpeed = intent.getIntExtra("currentSpeed", 0);
                    if(currentSpeed==0){
                        Log.d("BROADCAST--->","Empty");
                    }
                    else {
                        String currentProgress = String.valueOf(currentSpeed);
                        Log.d("BROADCAST--->",currentProgress);
                    // Values from 1 to 99 are shown as progress, so 40 gives "Downloading 40%" on
                    // a green background. Any value of 100 or more is taken as finished.
                    if(currentSpeed<100){
                        action.setText("Downloading "+currentSpeed+"%");                            action.setBackgroundResource(R.drawable.btn_round_green);

                    }
                    else{
                            action.setText("Open / Read Book");
                            action.setBackgroundResource(R.drawable.btn_round_yellow);
                            action.setTextColor(Color.parseColor("#000000"));
                            description.setVisibility(View.VISIBLE);
                            // The download is done, so this receiver goes; left registered it
                            // would write a later download's progress on this label.
                            LocalBroadcastManager.getInstance(activity).unregisterReceiver(this);
                            // Rebinding makes bindDownloadState recompute every row from the files
                            // now on disk, which also shows the delete button.
                            notifyDataSetChanged();
                        }
                    }
                }
            };
            // Every tap in this branch registers one more receiver for the "speedExceeded" action,
            // until its download is done. Each receiver writes to the label it captured.
            LocalBroadcastManager.getInstance(activity).registerReceiver(onBroadcastReceiver, new IntentFilter("speedExceeded"));


        }
        else{
            String path = activity.getFilesDir().getAbsolutePath() + "/AndroidEBook/filename-"+book.getId()+".epub";
            // A downloaded book may also be stored with a doubled extension
            String pathFailed = activity.getFilesDir().getAbsolutePath()+"/AndroidEBook/filename-"+book.getId()+".epub.epub";

            final File bookFile = new File(path);
            File bookFailed = new File(pathFailed);
            // The plain .epub path is checked first. The doubled extension is tried only when the
            // plain file is missing, and if neither exists the tap does nothing.
            if(bookFile.exists()){
                Log.d("treee", "book exists="+bookFile);
                FolioReader folioReader = FolioReader.get();
                // Uses the saved reader config if there is one, else a default Config. Either way
                // it then allows both scroll directions before opening.
                Config config = AppUtil.getSavedConfig(activity);
                if (config == null) {
                    config = new Config();
                }
                config.setAllowedDirection(Config.AllowedDirection.VERTICAL_AND_HORIZONTAL);
                folioReader.setConfig(config, true).openBook(path);
            }
            else if(bookFailed.exists()){
                Log.d("treee", "book failed="+bookFile);
                // Only this branch stores the book's id under "sess_book_id" in the login
                // preferences. commit writes it at once, before the reader opens.
                prefsEditor.putString("sess_book_id",book.getId());
                prefsEditor.commit();
                FolioReader folioReader = FolioReader.get();
                Config config = AppUtil.getSavedConfig(activity);
                if (config == null) {
                    config = new Config();
                }
                config.setAllowedDirection(Config.AllowedDirection.VERTICAL_AND_HORIZONTAL);
                folioReader.setConfig(config, true).openBook(pathFailed);

            }
        }
    }

    /**
     * Puts a row into one of three states. In the first two a file exists: the label reads "Open /
     * Read Book" and a delete button appears for that file. In the third no file exists: the label
     * reads "Download Book".
     */
    void bindDownloadState(BookViewHolder holder, int position){
        String path = activity.getFilesDir().getAbsolutePath() + "/AndroidEBook/filename-"+books.get(position).getId()+".epub";
        String pathFailed = activity.getFilesDir().getAbsolutePath()+"/AndroidEBook/filename-"+books.get(position).getId()+".epub.epub";

        final File book = new File(path);
        File bookFailed = new File(pathFailed);
        if(book.exists()){
            holder.detailsButton.setText("Open / Read Book");
            holder.detailsButton.setBackgroundResource(R.drawable.btn_round_yellow);
            holder.detailsButton.setTextColor(Color.parseColor("#000000"));
            holder.description.setVisibility(View.VISIBLE);
            holder.deleteButton.setVisibility(View.VISIBLE);
            // The listener captures the File for this row. A successful delete rebinds every row,
            // and this one falls back to the download state. A failed delete only shows a toast.
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean deleted = book.delete();
                    if(deleted){
                        Toast.makeText(activity.getBaseContext(),activity.getBaseContext().getString(R.string.successfully_deleted_file),Toast.LENGTH_SHORT).show();
                        notifyDataSetChanged();
                    }
                    else{
                        Toast.makeText(activity.getBaseContext(),activity.getBaseContext().getString(R.string.failed_deleted_file),Toast.LENGTH_SHORT).show();
                    }

                }
            });
        }
        else if(bookFailed.exists()){
            holder.detailsButton.setText("Open / Read Book");
            holder.detailsButton.setBackgroundResource(R.drawable.btn_round_yellow);
            holder.detailsButton.setTextColor(Color.parseColor("#000000"));
            holder.description.setVisibility(View.VISIBLE);
            holder.deleteButton.setVisibility(View.VISIBLE);
            // Same as the branch above, but it deletes the file with the doubled extension.
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean deleted = bookFailed.delete();
                    if(deleted){
                        Toast.makeText(activity.getBaseContext(),activity.getBaseContext().getString(R.string.successfully_deleted_file),Toast.LENGTH_SHORT).show();
                        notifyDataSetChanged();
                    }
                    else{
                        Toast.makeText(activity.getBaseContext(),activity.getBaseContext().getString(R.string.failed_deleted_file),Toast.LENGTH_SHORT).show();
                    }
                }
            });

        }

        else{
            // INVISIBLE keeps the description's space in the layout, while GONE removes the delete
            // button's space.
            holder.detailsButton.setBackgroundResource(R.drawable.btn_round_black);
            holder.detailsButton.setTextColor(Color.parseColor("#ffffff"));
            holder.detailsButton.setText("Download Book");
            holder.description.setVisibility(View.INVISIBLE);
            holder.deleteButton.setVisibility(View.GONE);
        }
    }
}
