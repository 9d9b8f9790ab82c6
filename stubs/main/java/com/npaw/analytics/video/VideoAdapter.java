// Stand-in for the NPAW plugin 7's VideoAdapter (not served by the registries here): keeps the player and ad
// adapters and the content options it is given; events are not sent anywhere.
package com.npaw.analytics.video;

import com.npaw.analytics.video.ads.AdAdapter;
import com.npaw.analytics.video.player.PlayerAdapter;
import java.util.Map;

/**
 * Holds one Options object for the adapter's whole life, which callers fill through its setters;
 * setAdAdapter also points the ad adapter back at this one, and destroy drops both adapter
 * references but keeps the options.
 */
public class VideoAdapter {
  private final Options options = new Options();
  private PlayerAdapter playerAdapter;
  private AdAdapter<?> adAdapter;

  public Options getOptions() {
    return options;
  }

  public PlayerAdapter getPlayerAdapter() {
    return playerAdapter;
  }

  public void setPlayerAdapter(PlayerAdapter playerAdapter) {
    this.playerAdapter = playerAdapter;
  }

  public void setAdAdapter(AdAdapter<?> adAdapter) {
    this.adAdapter = adAdapter;
    adAdapter.setVideoAdapter(this);
  }

  public void fireEvent(String eventName, Map<String, String> dimensions) {}

  public void destroy() {
    playerAdapter = null;
    adAdapter = null;
  }

  /** The content options of a video view. */
  public static class Options {
    private String contentId;
    private String contentTitle;
    private String contentEpisodeTitle;
    private String contentChannel;
    private String contentGenre;
    private String[] nonFatalErrors;
    private Map<String, String> contentCustomDimensions;

    public String getContentId() { return contentId; }
    public void setContentId(String contentId) { this.contentId = contentId; }
    public String getContentTitle() { return contentTitle; }
    public void setContentTitle(String contentTitle) { this.contentTitle = contentTitle; }
    public String getContentEpisodeTitle() { return contentEpisodeTitle; }
    public void setContentEpisodeTitle(String contentEpisodeTitle) { this.contentEpisodeTitle = contentEpisodeTitle; }
    public String getContentChannel() { return contentChannel; }
    public void setContentChannel(String contentChannel) { this.contentChannel = contentChannel; }
    public String getContentGenre() { return contentGenre; }
    public void setContentGenre(String contentGenre) { this.contentGenre = contentGenre; }
    public String[] getNonFatalErrors() { return nonFatalErrors; }
    public void setNonFatalErrors(String[] nonFatalErrors) { this.nonFatalErrors = nonFatalErrors; }
    public Map<String, String> getContentCustomDimensions() { return contentCustomDimensions; }
    public void setContentCustomDimensions(Map<String, String> dimensions) { this.contentCustomDimensions = dimensions; }
  }
}
