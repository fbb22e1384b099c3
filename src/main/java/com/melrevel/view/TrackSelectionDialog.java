/*
 * Callers check willHaveContent and then build the dialog with createForTrackSelector, which sets
 * the selector and dismiss listener as fields. onCreateDialog adds a title and a
 * TrackSelectionView for each shown renderer. It records each renderer's index and view in two
 * parallel lists. Pressing OK reads every view back and writes new parameters to the selector,
 * while Cancel leaves them unchanged. Dismissal is forwarded to the listener.
 */
package com.melrevel.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector.MappedTrackInfo;
import com.google.android.exoplayer2.ui.TrackSelectionView;
import com.melrevel.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The player's track chooser: one list of tracks per video, audio and text renderer that has
 * tracks; OK applies the choice to the track selector.
 */
public final class TrackSelectionDialog extends DialogFragment {

    private DefaultTrackSelector trackSelector;
    private DialogInterface.OnDismissListener onDismissListener;
    /**
     * Parallel lists: entry i of rendererIndices is the renderer shown by entry i of trackViews.
     */
    private final List<Integer> rendererIndices = new ArrayList<>();
    private final List<TrackSelectionView> trackViews = new ArrayList<>();

    /** True when the selector's current tracks give the dialog something to show. */
    public static boolean willHaveContent(DefaultTrackSelector trackSelector) {
        // A null selector, or one that has not mapped any tracks yet, means there is nothing to
        // show.
        MappedTrackInfo mappedTrackInfo = trackSelector == null ? null : trackSelector.getCurrentMappedTrackInfo();
        if (mappedTrackInfo == null) {
            return false;
        }
        // Returns at the first renderer worth showing.
        for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
            if (showTracksForRenderer(mappedTrackInfo, i)) {
                return true;
            }
        }
        return false;
    }

    public static TrackSelectionDialog createForTrackSelector(DefaultTrackSelector trackSelector,
                                                              DialogInterface.OnDismissListener onDismissListener) {
        TrackSelectionDialog dialog = new TrackSelectionDialog();
        dialog.trackSelector = trackSelector;
        dialog.onDismissListener = onDismissListener;
        return dialog;
    }

    private static boolean showTracksForRenderer(MappedTrackInfo mappedTrackInfo, int rendererIndex) {
        // A renderer with no track groups is skipped, such as the text renderer when the media has
        // no subtitles.
        if (mappedTrackInfo.getTrackGroups(rendererIndex).length == 0) {
            return false;
        }
        int trackType = mappedTrackInfo.getRendererType(rendererIndex);
        // Only these three types get a list; renderers of any other type stay hidden.
        return trackType == C.TRACK_TYPE_VIDEO || trackType == C.TRACK_TYPE_AUDIO || trackType == C.TRACK_TYPE_TEXT;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        DefaultTrackSelector.Parameters parameters = trackSelector.getParameters();
        LinearLayout content = new LinearLayout(requireContext());
        content.setOrientation(LinearLayout.VERTICAL);
        // When no tracks are mapped, the dialog shows only its buttons.
        for (int i = 0; mappedTrackInfo != null && i < mappedTrackInfo.getRendererCount(); i++) {
            if (!showTracksForRenderer(mappedTrackInfo, i)) {
                continue;
            }
            TextView title = new TextView(requireContext());
            title.setText(getTrackTypeName(mappedTrackInfo.getRendererType(i)));
            title.setPadding(48, 24, 48, 0);
            content.addView(title);
            TrackSelectionView trackView = new TrackSelectionView(requireContext());
            // The current override is shown preselected; it is wrapped in a list because init
            // takes a list.
            DefaultTrackSelector.SelectionOverride override =
                    parameters.getSelectionOverride(i, mappedTrackInfo.getTrackGroups(i));
            List<DefaultTrackSelector.SelectionOverride> overrides = new ArrayList<>();
            if (override != null) {
                overrides.add(override);
            }
            // The disable option lets the user turn the renderer off, which applySelection stores
            // as the renderer's disabled flag.
            trackView.setShowDisableOption(true);
            // The listener does nothing because the views are read only when OK is pressed.
            trackView.init(mappedTrackInfo, i, parameters.getRendererDisabled(i), overrides, null,
                    (isDisabled, newOverrides) -> { });
            content.addView(trackView);
            rendererIndices.add(i);
            trackViews.add(trackView);
        }
        ScrollView scrollView = new ScrollView(requireContext());
        scrollView.addView(content);
        return new AlertDialog.Builder(requireContext())
                .setView(scrollView)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> applySelection(mappedTrackInfo))
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    private void applySelection(MappedTrackInfo mappedTrackInfo) {
        DefaultTrackSelector.ParametersBuilder builder = trackSelector.buildUponParameters();
        for (int i = 0; i < rendererIndices.size(); i++) {
            int rendererIndex = rendererIndices.get(i);
            TrackSelectionView trackView = trackViews.get(i);
            // Old overrides are cleared first, so a view with nothing chosen falls back to the
            // selector's default choice.
            builder.clearSelectionOverrides(rendererIndex)
                    .setRendererDisabled(rendererIndex, trackView.getIsDisabled());
            List<DefaultTrackSelector.SelectionOverride> overrides = trackView.getOverrides();
            // Only the first override is applied, since one override per renderer and track-group
            // set is stored.
            if (!overrides.isEmpty()) {
                builder.setSelectionOverride(rendererIndex, mappedTrackInfo.getTrackGroups(rendererIndex), overrides.get(0));
            }
        }
        // This builds the parameters and applies them to the selector.
        trackSelector.setParameters(builder);
    }

    private static int getTrackTypeName(int trackType) {
        switch (trackType) {
            case C.TRACK_TYPE_VIDEO:
                return R.string.exo_track_selection_title_video;
            case C.TRACK_TYPE_AUDIO:
                return R.string.exo_track_selection_title_audio;
            default:
                // Text is the only remaining case, because showTracksForRenderer admits only
                // video, audio and text.
                return R.string.exo_track_selection_title_text;
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // The listener is optional, so dismissal works without one.
        if (onDismissListener != null) {
            onDismissListener.onDismiss(dialog);
        }
    }
}
