// Stand-in for the NPAW plugin 7's AdAdapter (not served by the registries here): the getters an ad adapter
// overrides and the fire* calls it makes; the calls are not sent anywhere.
package com.npaw.analytics.video.ads;

import com.npaw.analytics.video.VideoAdapter;
import java.util.List;

/**
 * Each getter gives null and each fire method has an empty body. The constructor keeps no
 * reference to its player argument. The video adapter is whatever setVideoAdapter last stored, and
 * null before that.
 */
public class AdAdapter<T> {
  public enum InsertionType {
    CLIENT_SIDE("csai"), SERVER_SIDE("ssai");

    private final String value;

    InsertionType(String value) {
      this.value = value;
    }

    public String getValue() {
      return value;
    }
  }

  public enum AdPosition { PRE, MID, POST, UNKNOWN }

  private VideoAdapter videoAdapter;

  public AdAdapter(T player) {}

  public VideoAdapter getVideoAdapter() { return videoAdapter; }

  public void setVideoAdapter(VideoAdapter videoAdapter) { this.videoAdapter = videoAdapter; }

  public String getPlayerName() { return null; }
  public String getPlayerVersion() { return null; }
  protected Double getDuration() { return null; }
  protected Double getPlayhead() { return null; }
  public String getTitle() { return null; }
  public String getResource() { return null; }
  public Boolean getIsAdSkippable() { return null; }
  public Integer getGivenAds() { return null; }
  public String getAdCampaign() { return null; }
  public String getAdCreativeId() { return null; }
  public String getAdProvider() { return null; }
  public String getAdInsertionType() { return null; }
  protected AdPosition getPosition() { return null; }
  public Integer getGivenBreaks() { return null; }
  public List<Long> getBreaksTime() { return null; }

  public void fireAdInit() {}
  public void fireStart() {}
  public void fireJoin() {}
  public void fireQuartile(int quartile) {}
  public void fireSkip() {}
  public void firePause() {}
  public void fireResume() {}
  public void fireStop() {}
  public void fireAdBreakStart() {}
  public void fireAdBreakStop() {}
  public void fireError(String code, String message, String metadata) {}
  public void fireFatalError(String code, String message, String metadata, Exception exception) {}
}
