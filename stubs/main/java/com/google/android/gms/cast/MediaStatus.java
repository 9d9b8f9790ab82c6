// Stand-in for Google Cast (play-services-cast, not served here): com.google.android.gms.cast.MediaStatus, a snapshot
// of the receiver's player. Only the constants and getters the project calls; the stand-in RemoteMediaClient makes
// it from its in-memory device.
package com.google.android.gms.cast;

public final class MediaStatus {
  public static final int PLAYER_STATE_UNKNOWN = 0;
  public static final int PLAYER_STATE_IDLE = 1;
  public static final int PLAYER_STATE_PLAYING = 2;
  public static final int PLAYER_STATE_PAUSED = 3;
  public static final int PLAYER_STATE_BUFFERING = 4;
  public static final int PLAYER_STATE_LOADING = 5;

  public static final int IDLE_REASON_NONE = 0;
  public static final int IDLE_REASON_CANCELED = 2;

  private final MediaInfo mediaInfo;
  private final int playerState;
  private final int idleReason;
  private final double playbackRate;
  private final long[] activeTrackIds;

  public MediaStatus(MediaInfo mediaInfo, int playerState, int idleReason, double playbackRate, long[] activeTrackIds) {
    this.mediaInfo = mediaInfo;
    this.playerState = playerState;
    this.idleReason = idleReason;
    this.playbackRate = playbackRate;
    this.activeTrackIds = activeTrackIds;
  }

  public MediaInfo getMediaInfo() { return mediaInfo; }

  public int getPlayerState() { return playerState; }

  public int getIdleReason() { return idleReason; }

  public double getPlaybackRate() { return playbackRate; }

  public long[] getActiveTrackIds() { return activeTrackIds; }

  /** The stand-in receiver plays no ads. */
  public boolean isPlayingAd() { return false; }
}
