/*
 * Lists media items in a RecyclerView, opens a player when a row is tapped, and toggles a download
 * through a DownloadTracker from a button in each row. The layoutMode given at construction picks
 * the row layout: 1 for a detailed row, and 2 or 3 for a card. onBindViewHolder fills the title,
 * the description where the row has one and the thumbnail. It sets the download icon by asking the
 * tracker whether the media's URI is already downloaded. The two constructors differ only in the
 * activity type they accept, and both store it as an AppCompatActivity, used for the support
 * fragment manager and the application.
 */
package app.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.RenderersFactory;
import com.melrevel.Activity.MainActivity;
import com.melrevel.Activity.WatchActivity;
import com.melrevel.R;
import com.melrevel.Util.App;
import com.melrevel.Util.CommonUtils;
import com.melrevel.Util.DownloadTracker;
import com.melrevel.model.Media;
import com.melrevel.model.UriMedia;
import app.config.Constants;

import java.util.ArrayList;

public class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.VideoViewHolder> {

    private static final String logTag = "..." + VideoAdapter.class.getSimpleName();
    private static SharedPreferences loginPrefs;
    /**
     * Must be 1, 2 or 3 by the time rows are created, because any other value makes
     * onCreateViewHolder throw.
     */
    private int layoutMode = -1;
    private final ArrayList<Media> medias;
    private final AppCompatActivity activity;
    private final DownloadTracker downloadTracker;

    public VideoAdapter(int layoutMode, DownloadTracker downloadTracker, MainActivity activity, ArrayList<Media> medias) {
        this.layoutMode = layoutMode;
        this.medias = medias;
        this.downloadTracker = downloadTracker;
        this.activity = activity;
    }

    public VideoAdapter(int layoutMode, DownloadTracker downloadTracker, WatchActivity activity, ArrayList<Media> medias) {
        this.layoutMode = layoutMode;
        this.medias = medias;
        this.downloadTracker = downloadTracker;
        this.activity = activity;
    }



    @Override
    public VideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int viewId;
        if (layoutMode == 1) {
            viewId = R.layout.list_item_detailed_video;
        } else if(layoutMode == 2 || layoutMode == 3){
            viewId = R.layout.list_item_video_in_card;
        }else {
            // Fails at once with a RuntimeException instead of inflating an unknown layout.
            throw new RuntimeException("Specify Valid Action");
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(viewId, parent, false);
        return new VideoViewHolder(view);
    }

    private void playMedia(Media media) {
        // A reason of 0 means the media can be downloaded. Any other value is passed to
        // Toast.makeText as a string resource id. The cast to UriMedia happens only when the
        // reason is 0.
        int unsupportedReason = CommonUtils.getDownloadUnsupportedReason(media);
        if (unsupportedReason != 0) {
            Toast.makeText(activity, unsupportedReason, Toast.LENGTH_LONG).show();
        } else {
            UriMedia uriMedia = (UriMedia)media;
            RenderersFactory renderersFactory = ((App)this.activity.getApplication()).buildRenderersFactory(false);
            downloadTracker.toggleDownload(this.activity.getSupportFragmentManager(), media.name, uriMedia.uri, uriMedia.extension, renderersFactory);
        }
    }

    @Override
    public int getItemCount() {
        return medias.size();
    }

    @Override
    public void onBindViewHolder(final VideoViewHolder holder, final int position) {
        loginPrefs = activity.getSharedPreferences("login", Context.MODE_PRIVATE);
        loginPrefs.getString("subscription_status", null);
        holder.title.setText(medias.get(position).getName());

        // findViewById returns null when the inflated layout has no view with that id, so the
        // description is set only in rows that have one.
        if (holder.detail != null) {
            holder.detail.setText(medias.get(position).getDescription());
        }

        Log.d(logTag, "PIC: " + medias.get(position).getPic());
        Glide.with(activity).load(medias.get(position).getPic()).centerCrop().placeholder(R.drawable.placeholder_portable).into(holder.thumbnail);

        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // buildIntent receives two preferences: the extension-decoder setting parsed as a
                // boolean, falling back to Constants.DEFAULT_PREFER_EXTENSION_DECODER, and the ABR
                // algorithm, falling back to "default".
                activity.startActivity(medias.get(position).buildIntent(activity,
                        Boolean.parseBoolean(CommonUtils.getPreferenceOrDefault(activity,
                                "KEY_PREFER_EXTENSION_DECODER", Constants.DEFAULT_PREFER_EXTENSION_DECODER)),
                        CommonUtils.getPreferenceOrDefault(activity,
                                "KEY_ABR_ALGORITHM", "default")));

            }
        });

        holder.downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads getAdapterPosition when the click happens, so the item is taken from the
                // holder's current place in the adapter. The root listener uses the position
                // captured at bind time instead.
                playMedia(medias.get(holder.getAdapterPosition()));

            }
        });

        UriMedia uriMedia= null;
        boolean enableDownload = false;
        boolean downloaded = false;
        boolean isLocal = false;
        // isLocal is true only when the media can be downloaded and the tracker reports its URI as
        // downloaded. The button then shows the storage icon; otherwise it shows the
        // cloud-download icon.
        if (CommonUtils.getDownloadUnsupportedReason(medias.get(position)) == 0) {
            enableDownload = true;
            uriMedia = (UriMedia)medias.get(position);
            downloaded = downloadTracker.isDownloaded((uriMedia.uri));
            isLocal = enableDownload && downloaded;
        }
        holder.downloadButton.setTag(medias.get(position));
        holder.downloadButton.setImageResource(isLocal ? R.mipmap.ic_sd_storage_white_24dp : R.mipmap.ic_cloud_download_white_24dp);
    }

    public class VideoViewHolder extends RecyclerView.ViewHolder {

        final TextView title;
        final TextView detail;
        final ImageView thumbnail;
        final ImageButton downloadButton;

        final View root;

        VideoViewHolder(View itemView) {
            super(itemView);
            root = itemView;
            title = itemView.findViewById(R.id.title);
            detail = itemView.findViewById(R.id.detail);
            thumbnail = itemView.findViewById(R.id.img);
            downloadButton = itemView.findViewById(R.id.btn_download_video);
        }
    }
}
