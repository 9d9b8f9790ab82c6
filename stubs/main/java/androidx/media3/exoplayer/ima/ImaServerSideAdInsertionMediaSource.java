/*
 * Stand-in for media3-exoplayer-ima's ImaServerSideAdInsertionMediaSource (the module and the IMA SDK
 * are not served here): only the members the library calls. No stream is requested from an ad
 * server: once prepared, the source reports an IOException, so the player ends in its ordinary
 * source-error path.
 */
package androidx.media3.exoplayer.ima;

import android.content.Context;
import androidx.annotation.Nullable;
import androidx.media3.common.AdViewProvider;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.datasource.TransferListener;
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider;
import androidx.media3.exoplayer.source.BaseMediaSource;
import androidx.media3.exoplayer.source.MediaPeriod;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.upstream.Allocator;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;
import java.io.IOException;

/**
 * Hands the player a DASH or HLS source that requests no stream from an ad server.
 */
public final class ImaServerSideAdInsertionMediaSource extends BaseMediaSource {

  public static final class AdsLoader {

    public static final class Builder {

      public Builder(Context context, AdViewProvider adViewProvider) {}

      public Builder setAdEventListener(AdEvent.AdEventListener adEventListener) {
        return this;
      }

      public Builder setAdErrorListener(AdErrorEvent.AdErrorListener adErrorListener) {
        return this;
      }

      public Builder setImaSdkSettings(ImaSdkSettings imaSdkSettings) {
        return this;
      }

      public AdsLoader build() {
        return new AdsLoader();
      }
    }

    private AdsLoader() {}

    public void setPlayer(Player player) {}

    public void release() {}
  }

  public static final class Factory implements MediaSource.Factory {

    /**
     * Both arguments are dropped here, unlike media3, which builds the content source through the
     * given factory.
     */
    public Factory(AdsLoader adsLoader, MediaSource.Factory contentMediaSourceFactory) {}

    @Override
    public Factory setDrmSessionManagerProvider(DrmSessionManagerProvider drmSessionManagerProvider) {
      return this;
    }

    @Override
    public Factory setLoadErrorHandlingPolicy(LoadErrorHandlingPolicy loadErrorHandlingPolicy) {
      return this;
    }

    @Override
    public int[] getSupportedTypes() {
      return new int[] {C.CONTENT_TYPE_DASH, C.CONTENT_TYPE_HLS};
    }

    @Override
    public MediaSource createMediaSource(MediaItem mediaItem) {
      return new ImaServerSideAdInsertionMediaSource(mediaItem);
    }
  }

  private final MediaItem mediaItem;

  private ImaServerSideAdInsertionMediaSource(MediaItem mediaItem) {
    this.mediaItem = mediaItem;
  }

  @Override
  public MediaItem getMediaItem() {
    return mediaItem;
  }

  @Override
  protected void prepareSourceInternal(@Nullable TransferListener mediaTransferListener) {}

  @Override
  public void maybeThrowSourceInfoRefreshError() throws IOException {
    // Throws on every call, unlike media3, whose source throws here only after a load has failed.
    throw new IOException(
        "IMA server-side ad insertion is not supported: media3-exoplayer-ima is a stand-in in this build");
  }

  @Override
  public MediaPeriod createPeriod(MediaPeriodId id, Allocator allocator, long startPositionUs) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void releasePeriod(MediaPeriod mediaPeriod) {}

  @Override
  protected void releaseSourceInternal() {}
}
