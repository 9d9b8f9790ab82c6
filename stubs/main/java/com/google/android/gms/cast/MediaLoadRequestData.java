// Stand-in for Google Cast (play-services-cast, not served here): com.google.android.gms.cast.MediaLoadRequestData,
// a load request for RemoteMediaClient.load. Only the members the project calls and the stand-in receiver reads.
package com.google.android.gms.cast;

public final class MediaLoadRequestData {
  private MediaInfo mediaInfo;
  private MediaQueueData queueData;
  private Boolean autoplay = true;
  private long currentTime = -1L;
  private long[] activeTrackIds;

  private MediaLoadRequestData() {}

  public MediaInfo getMediaInfo() { return mediaInfo; }

  public Boolean getAutoplay() { return autoplay; }

  /** The start position in ms, or -1 for the receiver's default. */
  public long getCurrentTime() { return currentTime; }

  /** The tracks the media starts with active, or null for none. */
  public long[] getActiveTrackIds() { return activeTrackIds; }

  public static class Builder {
    private final MediaLoadRequestData data = new MediaLoadRequestData();

    public Builder setMediaInfo(MediaInfo mediaInfo) {
      data.mediaInfo = mediaInfo;
      return this;
    }

    public Builder setQueueData(MediaQueueData queueData) {
      data.queueData = queueData;
      return this;
    }

    public Builder setAutoplay(Boolean autoplay) {
      data.autoplay = autoplay;
      return this;
    }

    public Builder setCurrentTime(long currentTime) {
      data.currentTime = currentTime;
      return this;
    }

    public Builder setActiveTrackIds(long[] activeTrackIds) {
      data.activeTrackIds = activeTrackIds;
      return this;
    }

    public MediaLoadRequestData build() { return data; }
  }
}
