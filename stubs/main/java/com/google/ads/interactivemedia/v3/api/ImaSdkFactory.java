/*
 * Stand-in for the Google IMA SDK (com.google.ads.interactivemedia.v3, not served here): only the
 * members the library calls. No ad server is reached through it.
 */
package com.google.ads.interactivemedia.v3.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import com.google.ads.interactivemedia.v3.api.player.VideoStreamPlayer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Hands out settings, stream requests, containers and an ads loader that keep little beyond the
 * settings and the request format. No object reaches a server, and each stream request ends in an
 * error.
 */
public final class ImaSdkFactory {

  private static final ImaSdkFactory INSTANCE = new ImaSdkFactory();

  private ImaSdkFactory() {}

  public static ImaSdkFactory getInstance() {
    return INSTANCE;
  }

  public ImaSdkSettings createImaSdkSettings() {
    return new ImaSdkSettings() {
      private boolean autoPlayAdBreaks = true;
      private String language = "en";
      private String playerType;
      private String playerVersion;

      @Override
      public void setPlayerType(String playerType) {
        this.playerType = playerType;
      }

      @Override
      public String getPlayerType() {
        return playerType;
      }

      @Override
      public void setPlayerVersion(String playerVersion) {
        this.playerVersion = playerVersion;
      }

      @Override
      public String getPlayerVersion() {
        return playerVersion;
      }

      @Override
      public void setAutoPlayAdBreaks(boolean autoPlayAdBreaks) {
        this.autoPlayAdBreaks = autoPlayAdBreaks;
      }

      @Override
      public boolean getAutoPlayAdBreaks() {
        return autoPlayAdBreaks;
      }

      @Override
      public void setLanguage(String language) {
        this.language = language;
      }

      @Override
      public String getLanguage() {
        return language;
      }
    };
  }

  public StreamRequest createVodStreamRequest(
      String contentSourceId, String videoId, String apiKey, String networkCode) {
    // The ids and keys are ignored, while IMA's request carries them to the DAI service.
    return new Request();
  }

  public StreamRequest createLiveStreamRequest(String assetKey, String apiKey, String networkCode) {
    return new Request();
  }

  public static StreamDisplayContainer createStreamDisplayContainer(
      ViewGroup adContainer, VideoStreamPlayer videoStreamPlayer) {
    // The view group and the player are ignored, and any obstruction that is added is dropped.
    return friendlyObstruction -> {};
  }

  public FriendlyObstruction createFriendlyObstruction(
      View view, FriendlyObstructionPurpose purpose, String detailedReason) {
    return new FriendlyObstruction() {};
  }

  public AdsRenderingSettings createAdsRenderingSettings() {
    // The UI elements that are set are dropped.
    return uiElements -> {};
  }

  /**
   * No DAI server answers here: each stream request fails, on the main thread, with a LOAD
   * UNKNOWN_ERROR to the error listeners, as the SDK reports a stream it cannot start.
   */
  public AdsLoader createAdsLoader(
      Context context, ImaSdkSettings settings, StreamDisplayContainer container) {
    return new AdsLoader() {
      private final List<AdErrorEvent.AdErrorListener> errorListeners = new ArrayList<>();

      @Override
      public void addAdErrorListener(AdErrorEvent.AdErrorListener adErrorListener) {
        errorListeners.add(adErrorListener);
      }

      // The listener is dropped, because no stream manager is ever loaded here.
      @Override
      public void addAdsLoadedListener(AdsLoadedListener adsLoadedListener) {}

      @Override
      public void requestStream(StreamRequest streamRequest) {
        AdError error =
            new AdError(
                AdError.AdErrorType.LOAD,
                AdError.AdErrorCode.UNKNOWN_ERROR.getErrorNumber(),
                "No stream: the DAI service is a stand-in in this build");
        new Handler(Looper.getMainLooper())
            .post(
                () -> {
                  for (AdErrorEvent.AdErrorListener listener : new ArrayList<>(errorListeners)) {
                    listener.onAdError(() -> error);
                  }
                });
      }

      @Override
      public void release() {}
    };
  }

  private static final class Request implements StreamRequest {
    private StreamFormat format = StreamFormat.HLS;
    private Map<String, String> adTagParameters;

    @Override
    public StreamFormat getFormat() {
      return format;
    }

    @Override
    public void setFormat(StreamFormat format) {
      this.format = format;
    }

    @Override
    public Map<String, String> getAdTagParameters() {
      return adTagParameters;
    }

    @Override
    public void setAdTagParameters(Map<String, String> adTagParameters) {
      this.adTagParameters = adTagParameters;
    }
  }
}
