// Stand-in for Google Cast (play-services-cast, not served here): com.google.android.gms.cast.MediaInfo, the media a
// sender asks a receiver to load. Only the members the project calls, plus the duration the stand-in receiver
// reports (unknown unless set, as for a stream whose length the sender does not give).
package com.google.android.gms.cast;

import java.util.List;
import org.json.JSONObject;

public final class MediaInfo {
  public static final int STREAM_TYPE_BUFFERED = 1;
  public static final int STREAM_TYPE_LIVE = 2;
  public static final long UNKNOWN_DURATION = -1L;

  private final String contentId;
  private String contentUrl;
  private int streamType = STREAM_TYPE_BUFFERED;
  private long streamDuration = UNKNOWN_DURATION;
  private JSONObject customData;
  private MediaMetadata metadata;
  private List<MediaTrack> mediaTracks;

  private MediaInfo(String contentId) {
    this.contentId = contentId;
  }

  public String getContentUrl() { return contentUrl; }

  public int getStreamType() { return streamType; }

  public long getStreamDuration() { return streamDuration; }

  public List<MediaTrack> getMediaTracks() { return mediaTracks; }

  /** No ad breaks come from the stand-in receiver. */
  public List<AdBreakInfo> getAdBreaks() { return null; }

  public static class Builder {
    private final MediaInfo info;

    public Builder(String contentId) {
      info = new MediaInfo(contentId);
    }

    public Builder setCustomData(JSONObject customData) {
      info.customData = customData;
      return this;
    }

    public Builder setMetadata(MediaMetadata metadata) {
      info.metadata = metadata;
      return this;
    }

    public Builder setMediaTracks(List<MediaTrack> mediaTracks) {
      info.mediaTracks = mediaTracks;
      return this;
    }

    public MediaInfo build() { return info; }
  }
}
