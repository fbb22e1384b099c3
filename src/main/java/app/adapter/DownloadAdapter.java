/*
 * Lists downloaded books in a RecyclerView and lets the user open or delete each one.
 * onBindViewHolder fills title, author and cover from a DownloadItem and attaches two click
 * handlers. Tapping the row opens the EPUB in FolioReader after checking which of two file names
 * exists under the app's files directory. The delete button removes the book from BookStore,
 * deletes its book and cover files and drops the row. Opening records a session date through
 * ReaderSession, and the second open path also stores the book id in the "login" preferences; rows
 * reached for the first time slide in with an animation that alternates by position.
 */
package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.folioreader.Config;
import com.folioreader.FolioReader;
import com.folioreader.model.locators.ReadLocator;
import com.folioreader.util.AppUtil;
import com.makeramen.roundedimageview.RoundedImageView;
import com.melrevel.R;
import com.melrevel.Util.BookDownloadUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

public class DownloadAdapter extends RecyclerView.Adapter<DownloadAdapter.DownloadViewHolder>{

    private final Activity activity;
    private final List<app.model.DownloadItem> items;
    private final data.local.db.BookStore store;
    private final data.local.db.ReaderSession session;
    /**
     * Highest position that has already played its entry animation; -1 means none yet, so row 0
     * animates on its first bind.
     */
    private int lastAnimatedPosition = -1;

    /**
     * Static, so shared by every instance; both fields are reassigned from the activity's
     * preferences on every bind.
     */
    private static SharedPreferences prefs;
    private static SharedPreferences.Editor prefsEditor;

    /**
     * Keeps the caller's list by reference; the delete handler removes entries from it directly.
     */
    public DownloadAdapter(Activity activity, List<app.model.DownloadItem> downloadItems){
        this.activity = activity;
        this.items = downloadItems;

        store = new data.local.db.BookStore(activity);
        session = new data.local.db.ReaderSession(activity);
    }

    /**
     * Reads a locator JSON from the app's assets and parses it with ReadLocator.fromJson. If the
     * asset cannot be read, readAssetText returns null and that null is passed to fromJson.
     */
    private ReadLocator loadLastReadLocator() {
        String locatorJson = readAssetText("Locators/LastReadLocators/last_read_locator_1.json");
        return ReadLocator.fromJson(locatorJson);
    }

    /**
     * Returns the asset's whole text as one string, or null if opening or reading fails. The
     * reader is closed in finally on both paths.
     */
    private String readAssetText(String filePath) {

        BufferedReader reader = null;
        try {
            StringBuilder buf = new StringBuilder();
            InputStream inputStream = activity.getAssets().open(filePath);
            reader = new BufferedReader(new InputStreamReader(inputStream));

            String line;
            // The separator is added before every line except the first, so lines "a" and "b"
            // become "a", newline, "b", with no trailing newline.
            boolean isFirst = true;
            while ( (line = reader.readLine()) != null ) {
                if (isFirst)
                    isFirst = false;
                else
                    buf.append('\n');

                buf.append(line);
            }
            return buf.toString();
        }
        catch (IOException e){
            Log.d("HomeActivity", "Error opening asset " + filePath);
        }
        finally {
            if (reader != null){
                try {
                    reader.close();
                } catch (IOException e){
                    Log.d("HomeActivity", "Error closing asset " + filePath);
                }
            }
        }
        return null;
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(DownloadViewHolder holder, final int position) {
        holder.titleView.setText(items.get(position).getTitle());
        holder.titleView.setTypeface(BookDownloadUtils.bookTypeface);
        holder.subtitleView.setText(activity.getString(R.string.author_by)+" "+items.get(position).getAuthor());

        // "login" preferences in private mode. The editor is used only by the second open
        // branch, to record the book id.
        prefs = activity.getSharedPreferences("login", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        com.squareup.picasso.RequestCreator requestCreator = com.squareup.picasso.Picasso.get().load("file://"+items.get(position).getCoverPath());
        requestCreator.placeholder(R.drawable.placeholder_landscap);
        requestCreator.into(holder.thumbnail);

        // The listener captures the position from bind time, and every item lookup inside it runs
        // at tap time through items.get(position).
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Both candidate names come from the book id, e.g. id 42 gives filename-42.epub
                // and filename-42.epub.epub inside AndroidEBook under the app's files directory.
                String bookPath = activity.getFilesDir().getAbsolutePath() +"/AndroidEBook"+ "/filename-"+items.get(position).getBookId()+".epub";
                String doubledPath = activity.getFilesDir().getAbsolutePath() +"/AndroidEBook"+ "/filename-"+items.get(position).getBookId()+".epub.epub";
                File bookFile = new File(bookPath);
                File doubledFile = new File(doubledPath);

                // The first name wins if both exist. If neither exists, the tap does nothing. The
                // first branch opens the item's stored file path, the second the name checked here.
                if (bookFile.exists()){

                    Log.d("track-->","NO ENC");

                    String filePath = items.get(position).getFilePath();
                    Log.d("track-->","ENCRYPTION OFF "+filePath+" for "+filePath.length());

                    // The session date is saved before the reader opens, in both branches.
                    session.saveSessionDate(BookDownloadUtils.getCurrentDate());

                    FolioReader folioReader = FolioReader.get();
                    ReadLocator readLocator = loadLastReadLocator();
                    // Uses the reader's saved settings if there are any, otherwise a default
                    // Config. Either way it allows vertical and horizontal scrolling, and it
                    // passes true to setConfig as the override flag.
                    Config config = AppUtil.getSavedConfig(activity);
                    if (config == null)
                        config = new Config();
                    config.setAllowedDirection(Config.AllowedDirection.VERTICAL_AND_HORIZONTAL);
                    folioReader.setConfig(config, true).openBook(items.get(position).getFilePath());

                    Log.d("track-->",items.get(position).getFilePath());
                }
                else if (doubledFile.exists()){

                    Log.d("track-->","ENC FOUND");

                    String bookId = items.get(position).getBookId();

                    Log.d("track-->",items.get(position).getFilePath());

                    // commit writes the id synchronously on the UI thread, so it is stored before
                    // openBook runs.
                    prefsEditor.putString("sess_book_id", bookId);
                    prefsEditor.commit();

                    session.saveSessionDate(BookDownloadUtils.getCurrentDate());
                    FolioReader folioReader = FolioReader.get();
                    ReadLocator readLocator = loadLastReadLocator();
                    Config config = AppUtil.getSavedConfig(activity);
                    if (config == null)
                        config = new Config();
                    config.setAllowedDirection(Config.AllowedDirection.VERTICAL_AND_HORIZONTAL);
                    // This branch opens the doubled-extension path built above, not the item's
                    // stored file path.
                    folioReader.setConfig(config, true).openBook(doubledPath);

                    Log.d("opening book-->",items.get(position).getFilePath());
                }
            }
        });
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Deletion runs only when the store reports the book as present; otherwise a short
                // no-data toast is shown.
                if (!store.isBookMissing(items.get(position).getBookId())){
                    store.deleteBook(items.get(position).getBookId());
                    File file = new File(items.get(position).getFilePath());
                    // If the stored path does not exist, the same path with .epub appended is
                    // tried. When the stored path is the single-extension name, this matches the
                    // doubled name that the open handler checks.
                    if (!file.exists()) file = new File(items.get(position).getFilePath() + ".epub");
                    File coverFile = new File(items.get(position).getCoverPath());
                    // The boolean results of both deletes are not checked, and the row is removed
                    // from the list either way.
                    file.delete();
                    coverFile.delete();
                    items.remove(position);
                    // notifyDataSetChanged rebinds every row, so the rows after the removed one
                    // get new listeners with their shifted positions.
                    notifyDataSetChanged();
                }
                else {
                    Toast.makeText(activity, activity.getResources().getString(R.string.no_data),Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Each position animates once, the first time binding reaches past the highest animated
        // row; scrolling back up plays nothing. Even positions rise from the bottom right and odd
        // ones from the bottom left, so rows 0, 1 and 2 go right, left, right.
        if (position > lastAnimatedPosition) {
            if (position % 2 == 0) {
                Animation animation = AnimationUtils
                        .loadAnimation(activity, R.anim.up_from_bottom_right);
                holder.itemView.startAnimation(animation);
                lastAnimatedPosition = position;
            } else {
                Animation animation = AnimationUtils
                        .loadAnimation(activity, R.anim.up_from_bottom_left);
                holder.itemView.startAnimation(animation);
                lastAnimatedPosition = position;
            }
        }
    }


    @NonNull
    @Override
    public DownloadViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Uses the parent for layout params but does not attach the view; RecyclerView attaches it
        // itself.
        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        View view = layoutInflater.inflate(R.layout.download_adapter,parent, false);
        return new DownloadViewHolder(view);
    }

    /**
     * Caches the row's views when the holder is created, so each bind only updates them.
     */
    public class DownloadViewHolder extends RecyclerView.ViewHolder{

        private final RelativeLayout container;
        private final Button deleteButton;
        private final RoundedImageView thumbnail;
        private final TextView titleView;
        private final TextView subtitleView;

        public DownloadViewHolder(View view){
            super(view);
            container = view.findViewById(R.id.relativelayout_download_adapter);
            deleteButton = view.findViewById(R.id.button_delete_adapter);
            thumbnail = view.findViewById(R.id.imageView_download_adapter);
            titleView = view.findViewById(R.id.textViewName_download_adapter);
            subtitleView = view.findViewById(R.id.textView_subTitle_download_adapter);
            LinearLayout card = view.findViewById(R.id.cardView_category_adapter);
        }

    }
}
