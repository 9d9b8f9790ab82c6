// Stand-in for Google Cast (play-services-cast-framework, not served here):
// com.google.android.gms.cast.framework.media.uicontroller.UIMediaController. It binds an activity's views to the media
// of the current cast session: each bound view shows the media as the receiver reports it (at each status update, and
// each second while it plays), and a tap on a bound control sends its command to the receiver. It follows the session
// as it starts and ends. Only the bind calls the project makes; the image of the current item is not fetched (its view
// shows the placeholder).
package com.google.android.gms.cast.framework.media.uicontroller;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.ImageHints;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import java.util.ArrayList;
import java.util.List;

public class UIMediaController implements SessionManagerListener<CastSession> {
  private final SessionManager sessionManager;
  /** Each bound view's update from the media, run at each status update and progress tick. */
  private final List<Runnable> viewUpdates = new ArrayList<>();
  private final List<UIController> controllers = new ArrayList<>();
  private final RemoteMediaClient.Callback statusCallback = new RemoteMediaClient.Callback() {
    @Override
    public void onStatusUpdated() {
      updateViews();
      for (UIController c : controllers) c.onMediaStatusUpdated();
    }
  };
  private final RemoteMediaClient.ProgressListener progressListener = (progressMs, durationMs) -> updateViews();
  private RemoteMediaClient remoteMediaClient;

  public UIMediaController(Activity activity) {
    sessionManager = CastContext.getSharedInstance(activity).getSessionManager();
    sessionManager.addSessionManagerListener(this, CastSession.class);
    attach(sessionManager.getCurrentCastSession());
  }

  /** The current session's media client, or null with no session. */
  public RemoteMediaClient getRemoteMediaClient() { return remoteMediaClient; }

  public void bindSeekBar(SeekBar seekBar) {
    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        if (fromUser && remoteMediaClient != null) {
          remoteMediaClient.seek(new MediaSeekOptions.Builder().setPosition(progress).build());
        }
      }

      @Override
      public void onStartTrackingTouch(SeekBar bar) {}

      @Override
      public void onStopTrackingTouch(SeekBar bar) {}
    });
    bind(() -> {
      seekBar.setEnabled(hasMedia());
      seekBar.setMax((int) Math.max(remoteMediaClient == null ? 0 : remoteMediaClient.getStreamDuration(), 0));
      seekBar.setProgress((int) position());
    });
  }

  public void bindViewToForward(View view, long skipStepMs) {
    view.setOnClickListener(v -> seekBy(skipStepMs));
    bind(() -> view.setEnabled(hasMedia()));
  }

  public void bindViewToRewind(View view, long skipStepMs) {
    view.setOnClickListener(v -> seekBy(-skipStepMs));
    bind(() -> view.setEnabled(hasMedia()));
  }

  /** The stream position, as "MM:SS" (or "H:MM:SS"). */
  public void bindTextViewToStreamPosition(TextView view, boolean showSeekPosition) {
    bind(() -> view.setText(DateUtils.formatElapsedTime(position() / 1000)));
  }

  public void bindImageViewToImageOfCurrentItem(ImageView view, ImageHints imageHints, int placeholderResId) {
    view.setImageResource(placeholderResId);
  }

  /** Enabled while the media has tracks to choose from. */
  public void bindViewToClosedCaption(View view) {
    bind(() -> {
      MediaInfo info = remoteMediaClient == null ? null : remoteMediaClient.getMediaInfo();
      view.setEnabled(info != null && info.getMediaTracks() != null && !info.getMediaTracks().isEmpty());
    });
  }

  public void bindViewToUIController(View view, UIController uiController) {
    controllers.add(uiController);
    if (remoteMediaClient != null) uiController.onMediaStatusUpdated();
  }

  /**
   * Shows the pause drawable while the media plays (the stop drawable for a live stream), the play drawable otherwise,
   * and the loading indicator while the receiver buffers; a tap pauses or plays.
   */
  public void bindImageViewToPlayPauseToggle(ImageView view, Drawable playDrawable, Drawable pauseDrawable,
      Drawable stopDrawable, View loadingIndicator, boolean hideViewWhenLoading) {
    view.setOnClickListener(v -> {
      if (remoteMediaClient == null) return;
      if (remoteMediaClient.isPlaying()) remoteMediaClient.pause();
      else remoteMediaClient.play();
    });
    bind(() -> {
      int state = remoteMediaClient == null ? MediaStatus.PLAYER_STATE_IDLE : remoteMediaClient.getPlayerState();
      boolean loading = state == MediaStatus.PLAYER_STATE_BUFFERING || state == MediaStatus.PLAYER_STATE_LOADING;
      boolean playing = remoteMediaClient != null && remoteMediaClient.isPlaying();
      if (loadingIndicator != null) loadingIndicator.setVisibility(loading ? View.VISIBLE : View.GONE);
      view.setVisibility(loading && hideViewWhenLoading ? View.INVISIBLE : View.VISIBLE);
      view.setImageDrawable(playing ? (remoteMediaClient.isLiveStream() ? stopDrawable : pauseDrawable) : playDrawable);
      view.setContentDescription(playing ? "Pause" : "Play");
      view.setEnabled(hasMedia());
    });
  }

  /** Stops following the session and its media. */
  public void dispose() {
    sessionManager.removeSessionManagerListener(this, CastSession.class);
    attach(null);
  }

  private void bind(Runnable update) {
    viewUpdates.add(update);
    update.run();
  }

  private void updateViews() {
    for (Runnable update : viewUpdates) update.run();
  }

  private void attach(CastSession session) {
    if (remoteMediaClient != null) {
      remoteMediaClient.unregisterCallback(statusCallback);
      remoteMediaClient.removeProgressListener(progressListener);
    }
    remoteMediaClient = session == null ? null : session.getRemoteMediaClient();
    if (remoteMediaClient != null) {
      remoteMediaClient.registerCallback(statusCallback);
      remoteMediaClient.addProgressListener(progressListener, 1000);
    }
    statusCallback.onStatusUpdated();
  }

  private boolean hasMedia() {
    return remoteMediaClient != null && remoteMediaClient.getMediaStatus() != null;
  }

  private long position() {
    return remoteMediaClient == null ? 0 : remoteMediaClient.getApproximateStreamPosition();
  }

  private void seekBy(long deltaMs) {
    if (remoteMediaClient == null) return;
    remoteMediaClient.seek(new MediaSeekOptions.Builder().setPosition(Math.max(position() + deltaMs, 0)).build());
  }

  @Override
  public void onSessionStarted(CastSession session, String sessionId) { attach(session); }

  @Override
  public void onSessionResumed(CastSession session, boolean wasSuspended) { attach(session); }

  @Override
  public void onSessionEnded(CastSession session, int error) { attach(null); }

  @Override
  public void onSessionStarting(CastSession session) {}

  @Override
  public void onSessionStartFailed(CastSession session, int error) {}

  @Override
  public void onSessionEnding(CastSession session) {}

  @Override
  public void onSessionResuming(CastSession session, String sessionId) {}

  @Override
  public void onSessionResumeFailed(CastSession session, int error) {}

  @Override
  public void onSessionSuspended(CastSession session, int reason) {}
}
