/*
 * Sets up an ExoPlayer for the video uri in the intent's data and shows the title and description
 * extras next to it. The player uses the application's renderers factory and data source factory,
 * and a track selector whose adaptive or random choice comes from the abr_algorithm extra.
 * Optional DRM extras configure the media item. Playback pauses in onStop, and onDestroy detaches
 * and releases the player.
 */
package com.melrevel.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.RandomTrackSelection;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.util.Util;
import com.melrevel.R;
import com.melrevel.Util.App;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays the video of a Media/Video intent (its data uri) with its title and description. The data
 * source reads the download cache first, so a video the DownloadTracker has saved plays offline.
 */
public class WatchActivity extends AppCompatActivity {

    private PlayerView playerView;
    private SimpleExoPlayer player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_watch);

        Intent intent = getIntent();
        playerView = findViewById(R.id.player_view);
        TextView titleView = findViewById(R.id.watch_title);
        TextView descriptionView = findViewById(R.id.watch_description);
        titleView.setText(intent.getStringExtra("EXTRA_VIDEO_TITLE"));
        descriptionView.setText(intent.getStringExtra("EXTRA_VIDEO_DESCRIPTION"));

        App app = (App) getApplication();
        // Only the exact value "random" selects random selection; any other value, or a missing
        // extra, gives adaptive selection.
        ExoTrackSelection.Factory trackSelectionFactory = "random".equals(intent.getStringExtra("abr_algorithm"))
                ? new RandomTrackSelection.Factory() : new AdaptiveTrackSelection.Factory();
        // Extension decoders are preferred only when the prefer_extension_decoders extra is true;
        // it defaults to false.
        player = new SimpleExoPlayer.Builder(this,
                app.buildRenderersFactory(intent.getBooleanExtra("prefer_extension_decoders", false)))
                .setTrackSelector(new DefaultTrackSelector(this, trackSelectionFactory))
                .setMediaSourceFactory(new DefaultMediaSourceFactory(app.buildDataSourceFactory()))
                .build();
        playerView.setPlayer(player);

        // Without data, the player is built and attached but nothing is loaded or played.
        if (intent.getData() != null) {
            MediaItem.Builder item = new MediaItem.Builder().setUri(intent.getData());
            String drmScheme = intent.getStringExtra("drm_scheme");
            // DRM is set only when drm_scheme is present; Util.getDrmUuid turns the scheme name
            // into its UUID.
            if (drmScheme != null) {
                Map<String, String> headers = new HashMap<>();
                String[] keyRequestProperties = intent.getStringArrayExtra("drm_key_request_properties");
                // The flat array holds name/value pairs: ["A","1","B","2"] gives {A=1, B=2}. A
                // trailing odd element is skipped because i + 1 must be in range, and a null array
                // leaves the headers empty.
                for (int i = 0; keyRequestProperties != null && i + 1 < keyRequestProperties.length; i += 2) {
                    headers.put(keyRequestProperties[i], keyRequestProperties[i + 1]);
                }
                item.setDrmUuid(Util.getDrmUuid(drmScheme))
                        .setDrmLicenseUri(intent.getStringExtra("drm_license_url"))
                        .setDrmLicenseRequestHeaders(headers)
                        .setDrmMultiSession(intent.getBooleanExtra("drm_multi_session", false));
            }
            player.setMediaItem(item.build());
            player.prepare();
            // Playback starts as soon as the player is ready.
            player.setPlayWhenReady(true);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (player != null) {
            // Only pauses; the player and its media stay loaded while the screen is hidden.
            player.setPlayWhenReady(false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (player != null) {
            // Detaches the view before release, so the view does not keep a released player.
            playerView.setPlayer(null);
            player.release();
            // Cleared so that later lifecycle calls skip the player.
            player = null;
        }
    }
}
