/*
 * Stand-in for media3-exoplayer-hls (not served by the registries here): only the members the library
 * calls. It parses no HLS playlist: once prepared, the source reports an IOException, so the player
 * ends in its ordinary source-error path.
 */
package androidx.media3.exoplayer.hls;

import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.TransferListener;
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider;
import androidx.media3.exoplayer.source.BaseMediaSource;
import androidx.media3.exoplayer.source.MediaPeriod;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.upstream.Allocator;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;
import java.io.IOException;

/**
 * Hands the player an HLS source that never loads a playlist, so preparation cannot finish and the
 * player ends on an IOException.
 */
public final class HlsMediaSource extends BaseMediaSource {

  public static final class Factory implements MediaSource.Factory {

    public Factory(DataSource.Factory dataSourceFactory) {}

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
      return new int[] {C.CONTENT_TYPE_HLS};
    }

    @Override
    public HlsMediaSource createMediaSource(MediaItem mediaItem) {
      return new HlsMediaSource(mediaItem);
    }
  }

  private final MediaItem mediaItem;

  private HlsMediaSource(MediaItem mediaItem) {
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
    // Throws on every call, unlike media3, whose HLS source throws here only after a playlist load
    // has failed.
    throw new IOException("HLS is not supported: media3-exoplayer-hls is a stand-in in this build");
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
