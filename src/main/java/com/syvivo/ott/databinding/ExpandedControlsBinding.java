/*
 * Inflates the cast control screen's layout and looks up every view the screen drives once, so
 * callers read fields instead of searching the view tree. The root is searched only for the three
 * group views and the progress bar. Each group class then searches inside its own group view.
 * Because of this, an id used in two groups, such as title_text in header and metadata, resolves
 * to the copy inside each group.
 */
package com.syvivo.ott.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.mediarouter.app.MediaRouteButton;
import com.syvivo.ott.R;

/**
 * View binding of layout/expanded_controls, the cast control screen, as the build's view-binding generator writes one:
 * a field for each view with an id, the header, playback and metadata groups each bound in its own class.
 */
public final class ExpandedControlsBinding {
    private final LinearLayout rootView;
    public final Header header;
    public final Playback playback;
    public final Metadata metadata;
    public final ProgressBar progressView;

    /**
     * The group views must be found before their classes are built, since each nested constructor
     * searches within the view it is given; if a group id is absent, findViewById returns null and
     * that constructor fails with a NullPointerException.
     */
    private ExpandedControlsBinding(LinearLayout rootView) {
        this.rootView = rootView;
        header = new Header(rootView.findViewById(R.id.header));
        playback = new Playback(rootView.findViewById(R.id.playback));
        metadata = new Metadata(rootView.findViewById(R.id.metadata));
        progressView = rootView.findViewById(R.id.progress_view);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static ExpandedControlsBinding inflate(LayoutInflater inflater) {
        // Inflating with no parent and attachToRoot false means the caller must add getRoot() to a
        // container or dialog itself, and the root's own layout_ attributes are not applied until
        // it has a parent.
        return new ExpandedControlsBinding((LinearLayout) inflater.inflate(R.layout.expanded_controls, null, false));
    }

    public static final class Header {
        public final TextView titleText;
        public final TextView subtitleText;
        public final LinearLayout trackContainer;
        public final ImageButton closeButton;
        public final MediaRouteButton castButton;

        Header(View view) {
            // Searched inside the header group only, so this is never the metadata title that
            // shares the id.
            titleText = view.findViewById(R.id.title_text);
            subtitleText = view.findViewById(R.id.subtitle_text);
            trackContainer = view.findViewById(R.id.track_container);
            closeButton = view.findViewById(R.id.close_button);
            castButton = view.findViewById(R.id.cast_button);
        }
    }

    public static final class Playback {
        public final SeekBar seekBar;
        public final View forwardButton;
        public final View rewindButton;
        public final TextView positionText;
        public final View closedCaptionContainer;
        public final ImageView playPauseToggle;

        Playback(View view) {
            seekBar = view.findViewById(R.id.seek_bar);
            forwardButton = view.findViewById(R.id.forward_button);
            rewindButton = view.findViewById(R.id.rewind_button);
            positionText = view.findViewById(R.id.position_text);
            closedCaptionContainer = view.findViewById(R.id.closed_caption_container);
            playPauseToggle = view.findViewById(R.id.play_pause_toggle);
        }
    }

    public static final class Metadata {
        public final ImageView artwork;
        public final TextView titleText;

        Metadata(View view) {
            artwork = view.findViewById(R.id.artwork);
            // Same id as Header.titleText; scoping the search to the metadata group keeps the two
            // fields on different views.
            titleText = view.findViewById(R.id.title_text);
        }
    }
}
