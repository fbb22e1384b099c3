/*
 * Shows books in a grid, with each cover sized from the screen width, and drives a book's
 * download, reading and deletion from its card. Each bind checks the app's files directory for the
 * book's epub and sets the details button to Read Book or Download. A card tap then either starts
 * a download and follows its progress through a local broadcast, or opens the stored file in
 * FolioReader. Books without a valid file URL open BookDetailActivity instead. Finished downloads
 * and successful deletions call notifyDataSetChanged, so every card rechecks its files.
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
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.URLUtil;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.folioreader.Config;
import com.folioreader.FolioReader;
import com.folioreader.util.AppUtil;
import com.github.ornolfr.ratingview.RatingView;
import com.makeramen.roundedimageview.RoundedImageView;
import com.melrevel.Activity.BookDetailActivity;
import com.melrevel.R;
import com.melrevel.Util.BookDownloadUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import app.model.Book2;

import java.io.File;
import java.util.List;

public class LibraryGridAdapter extends RecyclerView.Adapter<LibraryGridAdapter.GridViewHolder> {

    String TAG = "..." + LibraryGridAdapter.class.getSimpleName();

    private final Activity activity;
    private final List<Book2> items;
    private final BookDownloadUtils bookManager;
    private final String type;
    /**
     * These are static, so all adapter instances share them, and each construction replaces them
     * with the activity's private "login" preferences.
     */
    private static SharedPreferences preferences;
    private static SharedPreferences.Editor preferencesEditor;
    /**
     * Screen width minus five 3dp margins, in pixels. Each bind sizes the cover to one third of
     * this value wide and one half of it tall.
     */
    private int gridItemWidth ;



    public class GridViewHolder extends RecyclerView.ViewHolder {
        private final RoundedImageView coverImage;
        private final CardView cardView;
        private final TextView titleView;
        private final TextView authorView;
        private final RatingView ratingBar;
        private final TextView ratingCountView;
        private final TextView descriptionView;
        private final TextView detailsButton;
        private final TextView deleteButton;


        public GridViewHolder(View itemView) {
            super(itemView);
            coverImage = itemView.findViewById(R.id.imageView_latest_gridview_adapter);
            cardView = itemView.findViewById(R.id.cardView_latest_gridview_adapter);
            titleView = itemView.findViewById(R.id.textView_title_latest_gridview_adapter);
            authorView = itemView.findViewById(R.id.textView_author_latest_gridview_adapter);
            ratingBar = itemView.findViewById(R.id.ratingBar_latest_gridview_adapter);
            ratingCountView = itemView.findViewById(R.id.textView_ratingCount_latest_gridview_adapter);
            descriptionView = itemView.findViewById(R.id.textView_description_latestListView_adapter);
            detailsButton = itemView.findViewById(R.id.btn_details);
            deleteButton = itemView.findViewById(R.id.btn_delete_book);

        }
    }




    public LibraryGridAdapter(Activity ctx, List<Book2> items, String type) {
        this.activity = ctx;
        this.items = items;
        preferences = activity.getSharedPreferences("login", Context.MODE_PRIVATE);
        preferencesEditor = preferences.edit();

        this.bookManager = new BookDownloadUtils(activity);

        gridItemWidth = bookManager.getScreenWidth();

        float marginInDP = 3; // Margins we need to reduce

        //Convert to pixels
        float marginPixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, marginInDP, activity.getResources().getDisplayMetrics());
        // Example: on a 1080 px screen at 3 px per dp, 3dp is 9 px and five margins take 45 px,
        // giving 1035. Covers then get 345 by 517 px.
        gridItemWidth = (int) (bookManager.getScreenWidth()-(marginPixels*5));

        this.type = type;
    }



    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(GridViewHolder holder, final int position) {

        // New layout params are set on every bind, so a recycled cover always gets the computed
        // size rather than the one from the layout file.
        holder.coverImage.setLayoutParams(new RelativeLayout.LayoutParams(gridItemWidth/3, gridItemWidth/2));

        holder.titleView.setText(items.get(position).getBookTitle());
        holder.authorView.setText(activity.getString(R.string.author_by) + " " + items.get(position).getAuthorName());
        holder.ratingCountView.setText(items.get(position).getRatingCount());
        holder.ratingBar.setRating(Float.parseFloat(items.get(position).getRating()));

        // Sets the details button text, which a later card tap reads to choose between downloading
        // and reading.
        bindDownloadState(holder, position);

        RequestCreator builder = Picasso.get().load(items.get(position).getBookCoverImg());
        builder.placeholder(R.drawable.placeholder_portable);
        builder.into(holder.coverImage);


        // Every bind animates, including the rebinding of all cards that follows
        // notifyDataSetChanged.
        Animation animation = AnimationUtils.loadAnimation(activity, R.anim.up_from_bottom);
        holder.itemView.startAnimation(animation);




        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A valid file URL means the book can be fetched from this card. The check uses
                // the bound position, while the action uses the holder's current one.
                if(URLUtil.isValidUrl(items.get(position).getBookFileUrl())){
                    handleBookAction(items.get(holder.getAdapterPosition()), holder.detailsButton, holder.descriptionView);
                } else {
                    // Without a usable file URL the card opens the detail screen instead, passing
                    // the id, the bound position and the type.
                    activity.startActivity(new Intent(activity, BookDetailActivity.class)
                            .putExtra("bookId",items.get(position).getId())
                            .putExtra("position", position)
                            .putExtra("type", type));
                }

            }
        });
    }

    /**
     * The branch is chosen from the button's visible text, so it relies on bindDownloadState and
     * the receiver keeping that text current. Only text containing "Download" starts a download.
     * "Read Book", "Open / Read Book" and a progress label all take the reading branch, which does
     * nothing while neither file exists.
     */
    void handleBookAction(Book2 book, TextView btnDownload, TextView tvBookDetail) {
        String action = btnDownload.getText().toString();
        Log.d("action", action);
        if (action.contains("Download")) {
            Log.d(TAG, "subCategoryList.getId(): " + book.getId());
            Log.d(TAG, "subCategoryList.getBook_title(): " + book.getBookTitle());
            Log.d(TAG, "subCategoryList.getBook_cover_img(): " + book.getBookCoverImg());
            Log.d(TAG, "subCategoryList.getAuthor_name(): " + book.getAuthorName());
            Log.d(TAG, "subCategoryList.getBook_views(): " + book.getBookFileUrl());
            // The download itself is handed to BookDownloadUtils, and its progress reaches this
            // adapter only through the broadcast receiver set up below.
            bookManager.downloadBook(book.getId(), book.getBookTitle(), book.getBookCoverImg(), book.getAuthorName(), book.getBookFileUrl(), "epub");


            BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, final Intent intent) {
                    // Progress arrives as the "currentSpeed" extra, in percent. A value of 0,
                    // which is also the default when the extra is missing, leaves the button
                    // unchanged.
                    int currentSpeed = intent.getIntExtra("currentSpeed", 0);
                    if (currentSpeed == 0) {
                        Log.d("BROADCAST--->", "Empty");
                    } else {
                        Log.d("BROADCAST--->", String.valueOf(currentSpeed));

                        // Below 100, the label shows two down arrows and the percent; for example
                        // 45 gives " ↓↓ 45%" on a green button. At 100 or more, the book is marked
                        // ready to read.
                        if (currentSpeed < 100) {
                            btnDownload.setText(" \u2193\u2193 " + currentSpeed + "%");
                            btnDownload.setBackgroundResource(R.drawable.btn_round_green);
                        } else {


                            btnDownload.setText("Open / Read Book");
                            btnDownload.setBackgroundResource(R.drawable.btn_round_yellow);
                            btnDownload.setTextColor(Color.parseColor("#000000"));
                            // The download is done, so this receiver goes; left registered it
                            // would write a later download's progress on this button.
                            LocalBroadcastManager.getInstance(activity).unregisterReceiver(this);
                            // Rebinding every card makes bindDownloadState recheck each book's
                            // files on disk.
                            notifyDataSetChanged();
                        }

                    }
                }
            };

            // A new receiver is registered on the activity's LocalBroadcastManager for each
            // download tap, until its download is done.
            LocalBroadcastManager.getInstance(activity).registerReceiver(broadcastReceiver,
                    new IntentFilter("speedExceeded")
            );

        } else {
            //BOOK Reading
            String storageFile = activity.getFilesDir().getAbsolutePath() + "/AndroidEBook/filename-" + book.getId() + ".epub";
            // Two names are checked for the same book: the plain .epub first, then the one with a
            // doubled extension.
            String storageFileENC = activity.getFilesDir().getAbsolutePath() + "/AndroidEBook/filename-" + book.getId() + ".epub.epub";


            File bookFile = new File(storageFile);
            File bookFileEnc = new File(storageFileENC);

            if (bookFile.exists()) {
                Log.d("treee", "book exists="+bookFile);
                FolioReader folioReader = FolioReader.get();
                Config config = AppUtil.getSavedConfig(activity);
                // A missing saved reader config falls back to a new default Config. Both branches
                // allow vertical and horizontal paging before opening the file that exists.
                if (config == null) {config = new Config();}
                config.setAllowedDirection(Config.AllowedDirection.VERTICAL_AND_HORIZONTAL);
                folioReader.setConfig(config, true).openBook(storageFile);
            }else if(bookFileEnc.exists()){
                Log.d("treee", "book failed="+bookFile);

                // commit writes synchronously, so the book id is stored under sess_book_id before
                // the reader opens this file.
                preferencesEditor.putString("sess_book_id", book.getId());
                preferencesEditor.commit();

                FolioReader folioReader = FolioReader.get();
                Config config = AppUtil.getSavedConfig(activity);
                if (config == null) {config = new Config();}
                config.setAllowedDirection(Config.AllowedDirection.VERTICAL_AND_HORIZONTAL);
                folioReader.setConfig(config, true).openBook(storageFileENC);
            }

        }

    }

    @Override
    public GridViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.list_item_library_grid, parent, false);
        return new GridViewHolder(view);
    }


    /**
     * Sets a card's buttons from what is on disk. Either stored file gives Read Book plus a delete
     * button for that file; when neither exists, the card shows Download and hides the description
     * and the delete button.
     */
    void bindDownloadState(GridViewHolder holder, int pos) {

        String storageFile = activity.getFilesDir().getAbsolutePath() + "/AndroidEBook/filename-" + items.get(pos).getId() + ".epub";
        String storageFileENC = activity.getFilesDir().getAbsolutePath() + "/AndroidEBook/filename-" + items.get(pos).getId() + ".epub.epub";
        Log.d(TAG, "storageFile: " + storageFile);
        Log.d(TAG, "storageFileENC: " + storageFileENC);
        // The delete listeners below capture these File objects, so each delete removes exactly
        // the file this bind found.
        File bookFile = new File(storageFile);
        File bookFileEnc = new File(storageFileENC);
        if (bookFile.exists()) {
            //BOOK PRESENT
            holder.detailsButton.setText("Read Book");
            holder.detailsButton.setBackgroundResource(R.drawable.btn_round_yellow);
            holder.detailsButton.setTextColor(Color.parseColor("#000000"));
            holder.deleteButton.setVisibility(View.VISIBLE);

            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (bookFile.delete()) {
                        Toast.makeText(activity.getBaseContext(), activity.getBaseContext().getString(R.string.successfully_deleted_file),
                                Toast.LENGTH_SHORT).show();
                        // After a successful delete all cards rebind, so this card shows Download
                        // unless the other file name still exists.
                        notifyDataSetChanged();
                    } else {
                        Toast.makeText(activity.getBaseContext(), activity.getBaseContext().getString(R.string.failed_deleted_file),
                                Toast.LENGTH_SHORT).show();
                    }
                }
            });



        } else if (bookFileEnc.exists()) {
            //BOOK PRESENT
            holder.detailsButton.setText("Read Book");
            holder.detailsButton.setBackgroundResource(R.drawable.btn_round_yellow);
            holder.detailsButton.setTextColor(Color.parseColor("#000000"));
            holder.deleteButton.setVisibility(View.VISIBLE);

            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the doubled-extension file is deleted here, because the plain file did
                    // not exist when this bind ran.
                    if (bookFileEnc.delete()) {
                        Toast.makeText(activity.getBaseContext(), activity.getBaseContext().getString(R.string.successfully_deleted_file),
                                Toast.LENGTH_SHORT).show();
                        notifyDataSetChanged();
                    } else {
                        Toast.makeText(activity.getBaseContext(), activity.getBaseContext().getString(R.string.failed_deleted_file),
                                Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }else {
            //NEED DOWNLOAD
            holder.detailsButton.setBackgroundResource(R.drawable.btn_round_black);
            // Background, text colour and text are set in every state because a recycled holder
            // keeps the previous book's styling.
            holder.detailsButton.setTextColor(Color.parseColor("#ffffff"));
            holder.detailsButton.setText("Download");
            holder.descriptionView.setVisibility(View.GONE);
            holder.deleteButton.setVisibility(View.GONE);
        }
    }



}
