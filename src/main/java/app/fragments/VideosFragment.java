/*
 * Builds a video screen that plays one featured video inline with an ExoPlayer and lists grouped
 * video categories below it. When the view is created, the last cached grouped-videos response is
 * shown at once, and then two Volley POST requests fetch fresh grouped videos and the daily
 * featured video. Each response is parsed into views and saved back to preferences. The player is
 * built and released in step with the fragment lifecycle: between onStart and onStop above API 23,
 * and between onResume and onPause otherwise. The fields playWhenReady, currentWindowIndex,
 * playbackPosition and trackSelectorParameters carry playback state across releases and through
 * the saved-instance bundle. Player controller visibility is copied to a separate controls layout
 * after a short delay.
 */
package app.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.github.clans.fab.FloatingActionButton;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackPreparer;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.offline.DownloadService;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.ads.AdsLoader;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.util.DebugTextViewHelper;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.util.ErrorMessageProvider;
import com.google.android.exoplayer2.util.Util;
import com.melrevel.Activity.MainActivity;
import com.melrevel.R;
import com.melrevel.Service.PlayerDownloadService;
import com.melrevel.Util.ApiUrls;
import com.melrevel.Util.App;
import com.melrevel.Util.AudioFocusManager;
import com.melrevel.Util.CommonUtils;
import com.melrevel.Util.DownloadTracker;
import com.melrevel.model.GroupedVideosItem;
import com.melrevel.model.Media;
import com.melrevel.model.UriMedia;
import com.melrevel.model.VideoCategory;
import com.melrevel.view.TrackSelectionDialog;

import app.adapter.GroupedVideosAdapter;
import app.adapter.VideoAdapter;

import app.config.Constants;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ui.toast.styled.StyledToast;

/**
 * Acts as its own listener for download changes (refreshes the adapter), player retry
 * (preparePlayback), the track button (onClick) and controller visibility (onVisibilityChange), so
 * each of these callbacks runs against this fragment's fields.
 */
public class VideosFragment extends Fragment implements DownloadTracker.Listener, View.OnClickListener, PlaybackPreparer, PlayerControlView.VisibilityListener {
    public static final String TAG = "..." + VideosFragment.class.getSimpleName();
    /**
     * Shared by every instance; onCreate installs it as the process-wide default CookieHandler, so
     * cookies handled through java.net by any request in the process go through it.
     */
    private static final CookieManager cookieManager = new CookieManager();
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment; it
     * delays ControlsVisibilityRunnable posts.
     */
    private final Handler handler = new Handler();
    /**
     * Reused list that backs GroupedVideosAdapter; showGroupedVideos clears and refills it in
     * place on every parse.
     */
    private final ArrayList<GroupedVideosItem> groupedItems = new ArrayList<>();
    FloatingActionButton infoMenuButton, travelsMenuButton, cityMenuButton, storiesMenuButton, godSpokeMenuButton;
    ImageView thumbnailImage;
    ImageButton featuredPlayButton;
    LinearLayout featuredContainer;
    TextView detailText, titleText;
    RelativeLayout topControlsBackLayout;
    private GroupedVideosAdapter adapter;
    private RecyclerView videosRecycler;
    /**
     * Set in onAttach, which throws unless the host context implements VideosFragmentListener.
     */
    private VideosFragmentListener listener;

    private AudioFocusManager audioFocusManager;

    /**
     * Built in onCreate and handed to DefaultMediaSourceFactory, so it must be set before the
     * first initializePlayer call.
     */
    private DataSource.Factory mediaDataSourceFactory;
    private SimpleExoPlayer player;
    private DefaultTrackSelector trackSelector;
    /**
     * Outlives the player: copied from trackSelector before each release and applied to the next
     * trackSelector, so user track choices survive a stop/start.
     */
    private DefaultTrackSelector.Parameters trackSelectorParameters;
    private DebugTextViewHelper debugViewHelper;
    private boolean playWhenReady;
    /**
     * C.INDEX_UNSET here tells initializePlayer to start the media from the beginning instead of
     * seeking to a saved window and position.
     */
    private int currentWindowIndex;
    private long playbackPosition;

    private PlayerView playerView;
    private LinearLayout controlsRoot;
    private RelativeLayout loadingContainer;
    private DownloadTracker downloadTracker;
    private FrameworkMediaDrm mediaDrm;
    private AdsLoader adsLoader;
    private Button selectTracksButton;
    /**
     * Keeps a second track dialog from opening while one is already showing; cleared in
     * onTrackDialogDismiss.
     */
    private boolean trackDialogShown;
    private RelativeLayout topControlsBackLayoutAlt;
    private RelativeLayout playerCard;
    /**
     * Null until showDailies parses a daily entry; initializePlayer loads media only when this is
     * set.
     */
    private UriMedia featuredMedia;

    static {
        // ACCEPT_ORIGINAL_SERVER keeps only cookies whose domain matches the server that sent
        // them.
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    public VideosFragment() {
        // Required empty public constructor
        new ArrayList<>();
    }

    /**
     * Stores both strings in the arguments bundle under "param1" and "param2", which onCreate
     * reads back.
     */
    public static VideosFragment newInstance(String param1, String param2) {
        VideosFragment fragment = new VideosFragment();
        Bundle args = new Bundle();
        args.putString("param1", param1);
        args.putString("param2", param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Creates the player only when none exists, so repeated calls reuse it and just (re)load the
     * featured media. The renderers factory follows the KEY_PREFER_EXTENSION_DECODER preference,
     * parsed with Boolean.parseBoolean (true only for "true", any case). Needs getView() to be
     * non-null for the debug text view, so it must run after onCreateView; onStart and onResume
     * satisfy that.
     */
    private void initializePlayer() {
        if (player == null) {
            Context context = getContext();
            trackSelector = new DefaultTrackSelector(context);
            trackSelector.setParameters(trackSelectorParameters);
            player = new SimpleExoPlayer.Builder(context, ((App) getActivity().getApplication()).buildRenderersFactory(
                    Boolean.parseBoolean(CommonUtils.getPreferenceOrDefault(context, "KEY_PREFER_EXTENSION_DECODER", Constants.DEFAULT_PREFER_EXTENSION_DECODER))))
                    .setTrackSelector(trackSelector)
                    .setMediaSourceFactory(new DefaultMediaSourceFactory(mediaDataSourceFactory))
                    .build();
            player.setPlayWhenReady(playWhenReady);
            playerView.setPlayer(player);
            playerView.setPlaybackPreparer(this);
            debugViewHelper = new DebugTextViewHelper(player, getView().findViewById(R.id.debug_text_view));
            debugViewHelper.start();
            if (adsLoader != null) {
                adsLoader.setPlayer(player);
            }
        }
        // The featured daily is known once showDailies has parsed it; a saved window and position
        // are restored, otherwise it starts from the beginning.
        if (featuredMedia != null) {
            // Example: restored with window 0 and position 42000 ms gives true, so the player
            // seeks to 0/42000 and setMediaItem below is told not to reset; after
            // resetPlaybackPosition the index is INDEX_UNSET and playback starts at zero.
            boolean haveStartPosition = currentWindowIndex != C.INDEX_UNSET;
            if (haveStartPosition) {
                player.seekTo(currentWindowIndex, playbackPosition);
            }
            // The second argument is resetPosition; passing false keeps the seek done just above,
            // true discards any earlier position.
            player.setMediaItem(MediaItem.fromUri(featuredMedia.getUri()), !haveStartPosition);
            player.prepare();
        }
    }

    @Override
    public void preparePlayback() {
        // Called by PlayerView when the user asks to play again after an error; retry re-prepares
        // the current media on the existing player.
        player.retry();
    }

    /**
     * State is saved before release because savePlayerState and saveTrackSelectorParameters read
     * from player and trackSelector, which are nulled right after. The ads loader is detached and
     * media DRM released even when there is no player.
     */
    private void releasePlayer() {
        if (player != null) {
            saveTrackSelectorParameters();
            savePlayerState();
            debugViewHelper.stop();
            debugViewHelper = null;
            player.release();
            player = null;
            trackSelector = null;
        }
        if (adsLoader != null) {
            adsLoader.setPlayer(null);
        }
        releaseMediaDrm();
    }

    /**
     * Called only from onDestroy; besides releasing the loader it empties the player overlay frame
     * the loader may have drawn into.
     */
    private void releaseAdsLoader() {
        if (adsLoader != null) {
            adsLoader.release();
            adsLoader = null;
            playerView.getOverlayFrameLayout().removeAllViews();
        }
    }

    private void releaseMediaDrm() {
        if (mediaDrm != null) {
            mediaDrm.release();
            mediaDrm = null;
        }
    }

    /**
     * Clamps the content position to zero or more so that a negative value is never stored and
     * later passed to seekTo.
     */
    private void savePlayerState() {
        if (player != null) {
            playWhenReady = player.getPlayWhenReady();
            currentWindowIndex = player.getCurrentWindowIndex();
            playbackPosition = Math.max(0, player.getContentPosition());
        }
    }

    private void saveTrackSelectorParameters() {
        if (trackSelector != null) {
            trackSelectorParameters = trackSelector.getParameters();
        }
    }

    void setupControls() {

    }

    /**
     * Turns a playback exception into the text PlayerView shows. Only renderer errors caused by
     * decoder initialization get a specific message; every other failure gets error_generic.
     */
    private class PlaybackErrorMessageProvider implements ErrorMessageProvider<ExoPlaybackException> {

        @Override
        public Pair<Integer, String> getErrorMessage(ExoPlaybackException e) {
            String errorString = getString(R.string.error_generic);
            if (e.type == ExoPlaybackException.TYPE_RENDERER) {
                Exception cause = e.getRendererException();
                if (cause instanceof MediaCodecRenderer.DecoderInitializationException) {
                    // Special case for decoder initialization failures.
                    MediaCodecRenderer.DecoderInitializationException decoderInitializationException =
                        (MediaCodecRenderer.DecoderInitializationException) cause;
                    // A null codecInfo means no decoder was chosen: either querying decoders
                    // failed, no secure decoder exists for a protected stream, or none exists for
                    // the MIME type.
                    if (decoderInitializationException.codecInfo == null) {
                        if (decoderInitializationException.getCause() instanceof MediaCodecUtil.DecoderQueryException) {
                            errorString = getString(R.string.error_querying_decoders);
                        } else if (decoderInitializationException.secureDecoderRequired) {
                            errorString = getString(R.string.error_no_secure_decoder, decoderInitializationException.mimeType);
                        } else {
                            errorString = getString(R.string.error_no_decoder, decoderInitializationException.mimeType);
                        }
                    } else {
                        // A decoder was found but could not be created, so its name goes into the
                        // message.
                        errorString = getString(R.string.error_instantiating_decoder, decoderInitializationException.codecInfo.name);
                    }
                }
            }
            // PlayerView shows only the string; 0 is the first pair value.
            return Pair.create(0, errorString);
        }
    }

    // Applies the controller visibility to the controls root after a delay
    private class ControlsVisibilityRunnable implements Runnable {
        /**
         * View visibility constant copied from the controller callback, such as View.VISIBLE or
         * View.GONE.
         */
        final int visibility;

        ControlsVisibilityRunnable(int visibility) {
            this.visibility = visibility;
        }

        @Override
        public void run() {
            // Runs on the handler's thread some time after the callback, so it applies the
            // visibility reported at post time, not the current one.
            controlsRoot.setVisibility(visibility);
        }
    }

    /**
     * Uses only the first element of "rhapsody_dailies"; an empty array changes nothing and the
     * featured card stays hidden. A missing key throws JSONException, which is logged so that the
     * screen keeps its current state.
     */
    private void showDailies(String response){
        if (response != null) {
            Context context = getContext();

            try {
                JSONObject object = new JSONObject(response);
                JSONArray dailiesJSONarray = object.getJSONArray("rhapsody_dailies");

                if (dailiesJSONarray .length() >= 1) {
                    JSONObject dailiesObj = dailiesJSONarray.getJSONObject(0);
                    int id = Integer.parseInt(dailiesObj.getString("videoid"));
                    String title = dailiesObj.getString("title");
                    String description = dailiesObj.getString("description");
                    String pic_url = dailiesObj.getString("thumbnail");
                    String stream_url = dailiesObj.getString("url");

                    // Wraps the parsed stream URL as a Uri so the player and the launch intent can
                    // use it directly.
                    final UriMedia media = new UriMedia(id, title, null, pic_url, description, Uri.parse(stream_url), null, null, null, null, null);
                    // If the player already exists (response arrived after onStart),
                    // initializePlayer is rerun to load this media now; otherwise the next
                    // initializePlayer picks it up from featuredMedia.
                    featuredMedia = media;
                    if (player != null) {
                        initializePlayer();
                    }

                    //setup featured card
                    Glide.with(context).load(media.getPic()).into(thumbnailImage);
                    titleText.setText(media.getName());
                    detailText.setText(media.getDescription());
                    // The container is hidden in initViews and becomes visible only once a daily
                    // entry has been parsed.
                    featuredContainer.setVisibility(View.VISIBLE);
                    featuredPlayButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Starts a full-screen playback activity from the media, passing the
                            // extension-decoder preference and the KEY_ABR_ALGORITHM preference,
                            // which falls back to "default".
                            startActivity(media.buildIntent(getContext(),
                                    Boolean.parseBoolean(CommonUtils.getPreferenceOrDefault(context, "KEY_PREFER_EXTENSION_DECODER", Constants.DEFAULT_PREFER_EXTENSION_DECODER)),
                                    CommonUtils.getPreferenceOrDefault(context, "KEY_ABR_ALGORITHM", "default")));
                        }
                    });
                }
            } catch (JSONException e) {
                Log.e(TAG, e.toString());
                e.printStackTrace();
            }
        }else{
            Log.w(TAG, "Last Response is NULL");
        }
    }

    /**
     * Expects a "TV_APP" object holding four arrays. All four are read before groupedItems is
     * cleared, so a response missing any of them throws before anything changes and the current
     * list and adapter stay as they were.
     */
    private void showGroupedVideos(String response) {
        if (response != null) {
            Context context = getContext();

            try {
                JSONObject responseObject = new JSONObject(response);
                JSONObject object = responseObject.getJSONObject("TV_APP");
                JSONArray travelsJSONarray = object.getJSONArray("rhapsody_travels");
                JSONArray citiesJSONarray = object.getJSONArray("rhapsody_cities");
                JSONArray languagesJSONarray = object.getJSONArray("rhapsody_languages");
                JSONArray storiesJSONarray = object.getJSONArray("rhapsody_stories");

                // Clearing first matters because this runs twice per view creation (cached
                // response, then network response); without it every category would appear twice.
                groupedItems.clear();

                addCategory("Rhapsody Travels", "Journey with us to the Nations, Cities and Islands",
                        CommonUtils.parseMediaList(getContext(), travelsJSONarray));

                addCategory("Rhapsody and My City", "Journey with Rhapsody of Realities into communities and cities of the world",
                        CommonUtils.parseMediaList(getContext(), citiesJSONarray));

                addCategory("The Day God Spoke My Language", "Testimonies of users of Rhapsody translations",
                        CommonUtils.parseMediaList(getContext(), languagesJSONarray));

                addCategory("Rhapsody Stories", "Testimonies of Rhapsody users, and how they applied God’s Word",
                        CommonUtils.parseMediaList(getContext(), storiesJSONarray));

                // A new adapter is set on each successful parse, so the recycler always reflects
                // the list just built.
                adapter = new GroupedVideosAdapter((AppCompatActivity) getActivity(), groupedItems);
                videosRecycler.setAdapter(adapter);
            } catch (JSONException e) {
                Log.e(TAG, e.toString());
                e.printStackTrace();
            }
        }else{
            Log.w(TAG, "Last Response is NULL");
        }
    }

    /**
     * Appends one category row; the order of addCategory calls is the order of rows on screen.
     */
    void addCategory(String name, String description, ArrayList<Media> medias) {
        groupedItems.add(new GroupedVideosItem(new VideoCategory(-1, name, null, -1, description), new VideoAdapter(2, downloadTracker, (MainActivity) getActivity(), medias)));
    }

    private DataSource.Factory getDataSourceFactory() {
        return ((App) getActivity().getApplication()).buildDataSourceFactory();
    }

    /**
     * Default state for a fresh start: autoplay on, and INDEX_UNSET so initializePlayer starts the
     * media at the beginning.
     */
    private void resetPlaybackPosition(){
        playWhenReady = true;
        currentWindowIndex = C.INDEX_UNSET;
        playbackPosition = C.TIME_UNSET;
    }

    /**
     * Sends a POST with no parameters; skipped when the fragment is not attached. Each call builds
     * a new Volley request queue.
     */
    private void fetchDailies(){
        final String baseUrl = ApiUrls.DAILIES_URL;
        final Context context = getContext();
        if(context != null) {
            StringRequest stringRequest = new StringRequest(Request.Method.POST, baseUrl, response -> onDailiesResponse(response), error -> onDailiesError(error)) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    return params;
                }
            };

            Volley.newRequestQueue(context).add(stringRequest);
        }
    }

    /**
     * Same pattern as fetchDailies, but asks for five items per category through the per_page
     * parameter.
     */
    private void fetchGroupedVideos(){
        final String baseUrl = ApiUrls.GROUPED_VIDEOS_URL;
        final Context context = getContext();
        if(context != null) {

            StringRequest stringRequest = new StringRequest(Request.Method.POST, baseUrl, response -> onGroupedVideosResponse(response), error -> onGroupedVideosError(error)) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("per_page", String.valueOf(5));
                    return params;
                }
            };

            Volley.newRequestQueue(context).add(stringRequest);
        }
    }

    /**
     * Volley may deliver after the fragment is detached; returning early then avoids touching
     * views and saving with no context. The raw response is saved only after it has been shown.
     */
    private void onDailiesResponse(String response) {
        if (getContext() == null) return;
        showDailies(response);
        CommonUtils.saveResponse(getContext(), "RESPONSE_KEY_DAILIES_VIDEOS", response);
    }

    /**
     * Shows a toast only when still attached; the cached content already on screen stays as is.
     */
    private void onDailiesError(VolleyError error) {
        Log.e(TAG, error.toString());
        Context context = getContext();
        if (context != null) {
            StyledToast.error(context, getString(R.string.unexpected_network_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The response is saved under the same key onViewCreated reads, so the next view creation
     * starts from it.
     */
    private void onGroupedVideosResponse(String response) {
        if (getContext() == null) return;
        Log.d(TAG, "Response in fetchGroupedVideos(): " + " " + response);
        showGroupedVideos(response);
        CommonUtils.saveResponse(getContext(), "RESPONSE_KEY_GROUPED_VIDEOS", response);
    }

    private void onGroupedVideosError(VolleyError error) {
        Log.e(TAG, error.toString());
        Context context = getContext();
        if (context != null) {
            StyledToast.error(context, getString(R.string.unexpected_network_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The error layout starts hidden; nothing shown here makes it visible again.
     */
    private void hideErrorLayout(View view) {
        view.findViewById(R.id.layout_error).setVisibility(View.GONE);
    }

    /**
     * Binds every view and listener; must run before showDailies, showGroupedVideos or
     * initializePlayer, which use these fields. It also writes into greet_name and greet_title,
     * which are looked up in the activity's layout, not in root.
     */
    private void initViews(View root) {
        infoMenuButton = root.findViewById(R.id.menu_item_info);
        infoMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog dialog = new Dialog(getActivity());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                // Back presses and outside taps do not close the dialog; only its close button
                // does. The four other info buttons below repeat this dialog with their own image
                // and text.
                dialog.setCancelable(false);
                dialog.setContentView(R.layout.dialog);
                TextView text = dialog.findViewById(R.id.text_dialog);
                ImageView image = dialog.findViewById(R.id.dialog_image);
                image.setImageResource(R.drawable.ror_tv);
                text.setText("Rhapsody of Realities is the LoveWorld Nation’s flagship product, and No. 1 outreach material. From 2 flagship TV programs – Rhapsody Dailies & Rhapsody Travels, today we have Rhapsody TV, a bouquet of 14 inspiring programs and still counting. It’s imperative that we capture the impact of the devotional in the lives of several who are receiving it monthly, in over 1,315 languages of the world and still counting.");

                Button dialogButton = dialog.findViewById(R.id.btn_dialog_close);
                dialogButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                dialog.show();

            }

        });

        travelsMenuButton = root.findViewById(R.id.menu_item_rortravels);
        travelsMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog dialog = new Dialog(getActivity());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCancelable(false);
                dialog.setContentView(R.layout.dialog);
                TextView text = dialog.findViewById(R.id.text_dialog);
                ImageView image = dialog.findViewById(R.id.dialog_image);
                image.setImageResource(R.drawable.ror_travels);
                text.setText("Rhapsody Travels is an On location documentary program that showcases the global impact of Rhapsody of Realities, featuring breathtaking locations, monuments and sights from around the world, in most entertaining and informative ways");

                Button dialogButton = dialog.findViewById(R.id.btn_dialog_close);
                dialogButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                dialog.show();

            }

        });

        cityMenuButton = root.findViewById(R.id.menu_item_rorcity);
        cityMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog dialog = new Dialog(getActivity());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCancelable(false);
                dialog.setContentView(R.layout.dialog);
                TextView text = dialog.findViewById(R.id.text_dialog);
                ImageView image = dialog.findViewById(R.id.dialog_image);
                image.setImageResource(R.drawable.ror_city);
                text.setText("Enjoy spectacular sights from different cities and communities of the world, as you journey with Rhapsody of Realities into these communities.");

                Button dialogButton = dialog.findViewById(R.id.btn_dialog_close);
                dialogButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                dialog.show();

            }

        });

        storiesMenuButton = root.findViewById(R.id.menu_item_rorstories);
        storiesMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog dialog = new Dialog(getActivity());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCancelable(false);
                dialog.setContentView(R.layout.dialog);
                TextView text = dialog.findViewById(R.id.text_dialog);
                ImageView image = dialog.findViewById(R.id.dialog_image);
                image.setImageResource(R.drawable.ror_stories);
                text.setText("Rhapsody Stories is a docudrama that features inspiring testimonies of Rhapsody users, how they applied God’s Word in the devotional to certain situations in their lives, bringing about the desired change and transformation.");

                Button dialogButton = dialog.findViewById(R.id.btn_dialog_close);
                dialogButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                dialog.show();

            }

        });

        godSpokeMenuButton = root.findViewById(R.id.menu_item_godspoke);
        godSpokeMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog dialog = new Dialog(getActivity());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCancelable(false);
                dialog.setContentView(R.layout.dialog);
                TextView text = dialog.findViewById(R.id.text_dialog);
                ImageView image = dialog.findViewById(R.id.dialog_image);
                image.setImageResource(R.drawable.ror_godspoke);
                text.setText("The Day God Spoke My Language is a docudrama that features testimonies of users of Rhapsody translations, and the impact the translations are making in their cities and nations.");

                Button dialogButton = dialog.findViewById(R.id.btn_dialog_close);
                dialogButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                dialog.show();

            }

        });

        featuredPlayButton = root.findViewById(R.id.btn_featured_video);
        thumbnailImage = root.findViewById(R.id.img_featured_video_thumbnail);
        featuredContainer = root.findViewById(R.id.top_featured_conatiner);

        // Hidden until showDailies has a featured video to show.
        featuredContainer.setVisibility(View.GONE);

        RelativeLayout topFeaturedStaticCard = root.findViewById(R.id.card_featured_video_static);

        controlsRoot = root.findViewById(R.id.controls_root);

        final TextView debugTextView = root.findViewById(R.id.debug_text_view);

        selectTracksButton = root.findViewById(R.id.select_tracks_button);
        selectTracksButton.setOnClickListener(this);

        playerView = root.findViewById(R.id.player_view);
        // Routes controller show and hide events to onVisibilityChange.
        playerView.setControllerVisibilityListener(this);
        // Gives PlayerView the decoder-specific messages from PlaybackErrorMessageProvider instead
        // of its defaults.
        playerView.setErrorMessageProvider(new PlaybackErrorMessageProvider());
        playerView.requestFocus();

        topControlsBackLayout = root.findViewById(R.id.player_top_controls_back_ful_scrn);
        topControlsBackLayout.setVisibility(View.GONE);

        // Writes the header text of the hosting activity, so that activity's layout must contain
        // these ids.
        TextView greetNameText = getActivity().findViewById(R.id.greet_name);
        greetNameText.setText(" "+"TV");
        TextView greetTitleText = getActivity().findViewById(R.id.greet_title);
        greetTitleText.setText("Rhapsody");

        videosRecycler = root.findViewById(R.id.recycler_view_grouped_videos);
        videosRecycler.setLayoutManager(new LinearLayoutManager(getContext()));

        detailText = root.findViewById(R.id.detail);
        titleText = root.findViewById(R.id.video_title);

        // Looks up the same id as topControlsBackLayout, so both fields refer to one view.
        topControlsBackLayoutAlt = root.findViewById(R.id.player_top_controls_back_ful_scrn);
        topControlsBackLayoutAlt.setVisibility(View.GONE);

        TextView topVideoTitleTextView = root.findViewById(R.id.top_video_title);

        setupControls();

        RelativeLayout playerControls = root.findViewById(R.id.player_controls);
        playerCard = root.findViewById(R.id.card_player_stripped);
        // setElevation exists only from API 21, so older devices get no card shadow.
        int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            playerCard.setElevation(CommonUtils.dpToPx(10f, getContext()));
        }

        hideErrorLayout(root);

        TextView loadingDescriptionText = root.findViewById(R.id.loading_description);
        loadingContainer = root.findViewById(R.id.loading_container);
        // Below API 21 the loading background is cleared; setBackground exists from API 16, so the
        // deprecated setBackgroundDrawable is used before that.
        if (CommonUtils.getSdkVersion() < Build.VERSION_CODES.LOLLIPOP) {
            Log.w(TAG, "Removing gradient on this version of android... Later find way of showing gradient on it");
            if (sdkVersion >= Build.VERSION_CODES.JELLY_BEAN) {
                loadingContainer.setBackground(null);
            } else {
                loadingContainer.setBackgroundDrawable(null);
            }
        }

    }

    /**
     * Clearing the flag lets the tracks button open a dialog again.
     */
    private void onTrackDialogDismiss(DialogInterface dialog) {
        trackDialogShown = false;
    }


    /**
     * Fails fast with a RuntimeException when the host does not implement VideosFragmentListener.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof VideosFragmentListener) {
            listener = (VideosFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnVideosFragmentInteractionListener");
        }
    }

    /**
     * Opens the track dialog only for the tracks button, only when no dialog is already up, and
     * only when the selector has tracks to offer.
     */
    @Override
    public void onClick(View v) {
        if (v == selectTracksButton && !trackDialogShown && TrackSelectionDialog.willHaveContent(trackSelector)) {
            trackDialogShown = true;
            TrackSelectionDialog.createForTrackSelector(trackSelector, this::onTrackDialogDismiss).show(getActivity().getSupportFragmentManager(), null);
        }
    }

    /**
     * Restores playback state from the bundle or sets defaults, installs the shared cookie
     * manager, and starts the download service.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            String param1 = getArguments().getString("param1");
            String param2 = getArguments().getString("param2");
        }

        downloadTracker = ((App) getActivity().getApplication()).getDownloadTracker();
        audioFocusManager = new AudioFocusManager(getContext());

        mediaDataSourceFactory = getDataSourceFactory();
        CookieHandler currentHandler = CookieHandler.getDefault();
        // The default is replaced only when it is not already this manager, so repeated creation
        // does not reinstall it.
        if (currentHandler != cookieManager) {
            CookieHandler.setDefault(cookieManager);
        }

        // Keys match those written in onSaveInstanceState, so a recreated fragment resumes the
        // same track choices, window, position and autoplay flag.
        if (savedInstanceState != null) {
            trackSelectorParameters = savedInstanceState.getParcelable("track_selector_parameters");
            playWhenReady = savedInstanceState.getBoolean("auto_play");
            currentWindowIndex = savedInstanceState.getInt("window");
            playbackPosition = savedInstanceState.getLong("position");
        } else {
            trackSelectorParameters = new DefaultTrackSelector.ParametersBuilder().build();
            resetPlaybackPosition();
        }

        // A plain start throws IllegalStateException where the platform forbids background service
        // starts; the service is then started as a foreground service.
        try {
            DownloadService.start(getContext(), PlayerDownloadService.class);
        } catch (IllegalStateException e) {
            DownloadService.startForeground(getContext(), PlayerDownloadService.class);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_videos, container, false);
        initViews(root);
        return root;
    }

    /**
     * Releases the ads loader, which releasePlayer only detaches, and gives up audio focus; any
     * exception from that is printed rather than rethrown.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseAdsLoader();
        try {
            audioFocusManager.abandonAudioFocus();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * On API 23 and below the player lives from onResume to onPause; newer versions keep it until
     * onStop (see onStart and onStop).
     */
    @Override
    public void onPause() {
        super.onPause();
        if (Util.SDK_INT <= 23) {
            if (playerView != null) {
                playerView.onPause();
            }
            releasePlayer();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The player == null check also covers newer APIs when onStart did not leave a player, so
        // a resumed fragment always has one.
        if (Util.SDK_INT <= 23 || player == null) {
            initializePlayer();
            if (playerView != null) {
                playerView.onResume();
            }
        }
    }

    /**
     * Captures fresh state from a live player first; if it was already released, the values saved
     * at release time are written instead.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveTrackSelectorParameters();
        savePlayerState();
        outState.putParcelable("track_selector_parameters", trackSelectorParameters);
        outState.putBoolean("auto_play", playWhenReady);
        outState.putInt("window", currentWindowIndex);
        outState.putLong("position", playbackPosition);
    }

    /**
     * Above API 23 the player is created here so it keeps playing while the fragment is visible
     * but not focused, for example in multi-window.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (Util.SDK_INT > 23) {
            initializePlayer();
            if (playerView != null) {
                playerView.onResume();
            }
        }
        // Download change callbacks are received only between onStart and onStop; the notify
        // refreshes rows for downloads that changed meanwhile.
        downloadTracker.addListener(this);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Mirrors onStart: above API 23 the player is released here, saving its state first.
        if (Util.SDK_INT > 23) {
            if (playerView != null) {
                playerView.onPause();
            }
            releasePlayer();
        }
        downloadTracker.removeListener(this);
    }

    /**
     * Shows the cached grouped-videos response first so the list is not empty while the network
     * request runs (a null cache only logs a warning), then fetches fresh data. This runs before
     * onStart, so the view exists when initializePlayer needs it.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showGroupedVideos(CommonUtils.readSavedValue(getContext(), "RESPONSE_KEY_GROUPED_VIDEOS"));
        fetchGroupedVideos();
        fetchDailies();
    }

    /**
     * Redraws every row so download indicators match the tracker's current state.
     */
    @Override
    public void onDownloadsChanged() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * While the loading container is visible the controller is hidden again at once. Each callback
     * posts its own delayed runnable and none are removed, so after quick changes the last one
     * posted sets the final visibility of controlsRoot 300 ms later.
     */
    @Override
    public void onVisibilityChange(int visibility) {
        if (visibility == View.VISIBLE && loadingContainer.getVisibility() == View.VISIBLE) {
            playerView.hideController();
        }
        handler.postDelayed(new ControlsVisibilityRunnable(visibility), 300);
    }

    /**
     * Has no methods; onAttach only requires the host context to implement it.
     */
    public interface VideosFragmentListener {
    }
}
