// Stand-in for Google Cast (play-services-cast-framework, not served here):
// com.google.android.gms.cast.framework.media.RemoteMediaClient, the sender's control of the media on the cast device.
// Only the members the project calls. Behind it sits the stand-in device: it plays nothing, it holds the loaded media,
// its player state, its position (which runs with the clock while playing), rate, volume and active tracks. A request
// is accepted at once (or refused when there is no media session); its effect reaches the device, and the callbacks,
// on the main looper, as a receiver's status message does, and while the device plays the progress listeners are
// told the position at their interval.
package com.google.android.gms.cast.framework.media;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import com.google.android.gms.cast.AdBreakInfo;
import com.google.android.gms.cast.MediaError;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONObject;

public class RemoteMediaClient {
  /** CastStatusCodes.INVALID_REQUEST: a media command with no media session on the device. */
  private static final int STATUS_INVALID_REQUEST = 2001;

  public interface MediaChannelResult extends Result {
    JSONObject getCustomData();
  }

  public interface ProgressListener {
    void onProgressUpdated(long progressMs, long durationMs);
  }

  public interface ParseAdsInfoCallback {
    List<AdBreakInfo> parseAdBreaksFromMediaStatus(MediaStatus mediaStatus);

    boolean parseIsPlayingAdFromMediaStatus(MediaStatus mediaStatus);
  }

  public abstract static class Callback {
    public void onStatusUpdated() {}

    public void onMetadataUpdated() {}

    public void onQueueStatusUpdated() {}

    public void onPreloadStatusUpdated() {}

    public void onSendingRemoteMediaRequest() {}

    public void onAdBreakStatusUpdated() {}

    public void onMediaError(MediaError mediaError) {}
  }

  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private final List<Callback> callbacks = new CopyOnWriteArrayList<>();
  private final Map<ProgressListener, Long> progressListeners = new ConcurrentHashMap<>();
  private final Set<ProgressListener> ticking = ConcurrentHashMap.newKeySet();

  // The stand-in device.
  private MediaInfo mediaInfo;
  private int playerState = MediaStatus.PLAYER_STATE_IDLE;
  private int idleReason = MediaStatus.IDLE_REASON_NONE;
  private long positionMs;
  private long positionAt = SystemClock.elapsedRealtime();
  private double playbackRate = 1.0;
  private double volume = 1.0;
  private boolean muted;
  private long[] activeTrackIds;

  public void registerCallback(Callback callback) {
    if (!callbacks.contains(callback)) callbacks.add(callback);
  }

  public void unregisterCallback(Callback callback) {
    callbacks.remove(callback);
  }

  public void setParseAdsInfoCallback(ParseAdsInfoCallback callback) {}

  public boolean addProgressListener(ProgressListener listener, long updateIntervalMs) {
    if (listener == null || progressListeners.containsKey(listener)) return false;
    progressListeners.put(listener, updateIntervalMs);
    if (isPlaying()) startProgress();
    return true;
  }

  public void removeProgressListener(ProgressListener listener) {
    progressListeners.remove(listener);
  }

  public synchronized MediaInfo getMediaInfo() { return mediaInfo; }

  public synchronized MediaStatus getMediaStatus() {
    return mediaInfo == null ? null : new MediaStatus(mediaInfo, playerState, idleReason, playbackRate, activeTrackIds);
  }

  public synchronized int getPlayerState() { return playerState; }

  public synchronized boolean isPlaying() { return mediaInfo != null && playerState == MediaStatus.PLAYER_STATE_PLAYING; }

  public synchronized boolean isLiveStream() { return mediaInfo != null && mediaInfo.getStreamType() == MediaInfo.STREAM_TYPE_LIVE; }

  public boolean isPlayingAd() { return false; }

  public synchronized long getApproximateStreamPosition() {
    if (mediaInfo == null) return 0;
    if (playerState != MediaStatus.PLAYER_STATE_PLAYING) return positionMs;
    return positionMs + (long) ((SystemClock.elapsedRealtime() - positionAt) * playbackRate);
  }

  public synchronized long getStreamDuration() { return mediaInfo == null ? 0 : mediaInfo.getStreamDuration(); }

  public synchronized PendingResult<MediaChannelResult> load(MediaLoadRequestData request) {
    MediaInfo info = request.getMediaInfo();
    long start = Math.max(request.getCurrentTime(), 0);
    int then = Boolean.FALSE.equals(request.getAutoplay()) ? MediaStatus.PLAYER_STATE_PAUSED : MediaStatus.PLAYER_STATE_PLAYING;
    // The receiver buffers the new media first, then plays it (autoplay) or waits paused.
    receiverStatus(() -> {
      mediaInfo = info;
      idleReason = MediaStatus.IDLE_REASON_NONE;
      activeTrackIds = request.getActiveTrackIds();
      moveTo(start);
      playerState = MediaStatus.PLAYER_STATE_BUFFERING;
      receiverStatus(() -> {
        moveTo(positionMs);
        playerState = then;
      });
    });
    return result(Status.RESULT_SUCCESS);
  }

  public synchronized PendingResult<MediaChannelResult> play() {
    if (!hasMediaSession()) return noMediaSession();
    receiverStatus(() -> {
      moveTo(getApproximateStreamPosition());
      playerState = MediaStatus.PLAYER_STATE_PLAYING;
    });
    return result(Status.RESULT_SUCCESS);
  }

  public synchronized PendingResult<MediaChannelResult> pause() {
    if (!hasMediaSession()) return noMediaSession();
    receiverStatus(() -> {
      moveTo(getApproximateStreamPosition());
      playerState = MediaStatus.PLAYER_STATE_PAUSED;
    });
    return result(Status.RESULT_SUCCESS);
  }

  public synchronized PendingResult<MediaChannelResult> seek(MediaSeekOptions options) {
    if (!hasMediaSession()) return noMediaSession();
    // The receiver buffers at the new position, then goes on as the resume state says.
    receiverStatus(() -> {
      long target = options.isSeekToInfinite() ? Math.max(getStreamDuration(), getApproximateStreamPosition()) : options.getPosition();
      moveTo(Math.max(target, 0));
      int then = options.getResumeState() == MediaSeekOptions.RESUME_STATE_PLAY ? MediaStatus.PLAYER_STATE_PLAYING
          : options.getResumeState() == MediaSeekOptions.RESUME_STATE_PAUSE ? MediaStatus.PLAYER_STATE_PAUSED : playerState;
      playerState = MediaStatus.PLAYER_STATE_BUFFERING;
      receiverStatus(() -> {
        moveTo(positionMs);
        playerState = then;
      });
    });
    return result(Status.RESULT_SUCCESS);
  }

  /** Ends the media session: the device goes idle (cancelled) and keeps the media's last status. */
  public synchronized PendingResult<MediaChannelResult> stop() {
    if (!hasMediaSession()) return noMediaSession();
    receiverStatus(() -> {
      moveTo(getApproximateStreamPosition());
      idleReason = MediaStatus.IDLE_REASON_CANCELED;
      playerState = MediaStatus.PLAYER_STATE_IDLE;
    });
    return result(Status.RESULT_SUCCESS);
  }

  public PendingResult<MediaChannelResult> requestStatus() {
    return result(Status.RESULT_SUCCESS);
  }

  public synchronized PendingResult<MediaChannelResult> setPlaybackRate(double rate) {
    if (!hasMediaSession()) return noMediaSession();
    receiverStatus(() -> {
      moveTo(getApproximateStreamPosition());
      playbackRate = rate;
    });
    return result(Status.RESULT_SUCCESS);
  }

  public synchronized PendingResult<MediaChannelResult> setStreamVolume(double volume) {
    if (!hasMediaSession()) return noMediaSession();
    this.volume = volume;
    return result(Status.RESULT_SUCCESS);
  }

  public synchronized PendingResult<MediaChannelResult> setStreamMute(boolean muted) {
    if (!hasMediaSession()) return noMediaSession();
    this.muted = muted;
    return result(Status.RESULT_SUCCESS);
  }

  public synchronized PendingResult<MediaChannelResult> setActiveMediaTracks(long[] trackIds) {
    if (!hasMediaSession()) return noMediaSession();
    receiverStatus(() -> activeTrackIds = trackIds);
    return result(Status.RESULT_SUCCESS);
  }

  private boolean hasMediaSession() {
    return mediaInfo != null && playerState != MediaStatus.PLAYER_STATE_IDLE;
  }

  private void moveTo(long position) {
    positionMs = position;
    positionAt = SystemClock.elapsedRealtime();
  }

  /**
   * A status message from the receiver: on the main looper, the change is applied to the device and the callbacks
   * are told; while the device plays, its progress listeners are told the position at their interval.
   */
  private void receiverStatus(Runnable change) {
    mainHandler.post(() -> {
      synchronized (this) {
        change.run();
      }
      for (Callback c : callbacks) c.onStatusUpdated();
      if (isPlaying()) startProgress();
    });
  }

  /** Each progress listener is told the position at its interval for as long as the device plays. */
  private void startProgress() {
    for (Map.Entry<ProgressListener, Long> e : progressListeners.entrySet()) {
      if (ticking.add(e.getKey())) scheduleProgress(e.getKey(), e.getValue());
    }
  }

  private void scheduleProgress(ProgressListener listener, long intervalMs) {
    mainHandler.postDelayed(() -> {
      if (!progressListeners.containsKey(listener) || !isPlaying()) {
        ticking.remove(listener);
        return;
      }
      listener.onProgressUpdated(getApproximateStreamPosition(), getStreamDuration());
      scheduleProgress(listener, intervalMs);
    }, intervalMs);
  }

  private static PendingResult<MediaChannelResult> noMediaSession() {
    return result(new Status(STATUS_INVALID_REQUEST, "No current media session"));
  }

  private static PendingResult<MediaChannelResult> result(Status status) {
    return PendingResults.immediatePendingResult(new MediaChannelResult() {
      @Override
      public Status getStatus() { return status; }

      @Override
      public JSONObject getCustomData() { return null; }
    });
  }
}
