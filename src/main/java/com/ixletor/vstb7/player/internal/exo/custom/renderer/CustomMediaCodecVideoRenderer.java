package com.ixletor.vstb7.player.internal.exo.custom.renderer;

import android.content.Context;
import android.media.MediaFormat;
import android.os.Handler;

import androidx.media3.common.Format;
import androidx.media3.common.util.MediaFormatUtil;
import androidx.media3.exoplayer.mediacodec.MediaCodecAdapter;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.video.MediaCodecVideoRenderer;
import androidx.media3.exoplayer.video.VideoRendererEventListener;

/**
 * Video renderer that is registered by {@link CustomRenderersFactory}.
 */
public class CustomMediaCodecVideoRenderer extends MediaCodecVideoRenderer {

  /**
   * Overload used by CustomRenderersFactory. It is the only one that takes a codec adapter factory
   * and passes it on to the superclass.
   */
  public CustomMediaCodecVideoRenderer(Context context, MediaCodecAdapter.Factory codecAdapterFactory,
      MediaCodecSelector mediaSelector,
      long allowedJoiningTimeMs, boolean enableDecoderFallback,
      Handler eventHandler, VideoRendererEventListener eventListener,
      int maxDroppedFramesToNotify) {
    super(context, codecAdapterFactory, mediaSelector, allowedJoiningTimeMs, enableDecoderFallback,
        eventHandler, eventListener, maxDroppedFramesToNotify);
  }

  /**
   * Same as the overload above, plus assumedMinimumCodecOperatingRate. This is the only overload
   * that passes it; the others leave that value at the superclass default.
   */
  public CustomMediaCodecVideoRenderer(Context context, MediaCodecAdapter.Factory codecAdapterFactory,
      MediaCodecSelector mediaSelector,
      long allowedJoiningTimeMs, boolean enableDecoderFallback,
      Handler eventHandler, VideoRendererEventListener eventListener,
      int maxDroppedFramesToNotify, float assumedMinimumCodecOperatingRate) {
    super(context, codecAdapterFactory, mediaSelector, allowedJoiningTimeMs, enableDecoderFallback,
        eventHandler, eventListener, maxDroppedFramesToNotify, assumedMinimumCodecOperatingRate);
  }

  /**
   * The shorter overloads differ only in which values they pass. Anything not passed stays at the
   * superclass default.
   */
  public CustomMediaCodecVideoRenderer(Context context, MediaCodecSelector mediaSelector) {
    super(context, mediaSelector);
  }

  public CustomMediaCodecVideoRenderer(Context context, MediaCodecSelector mediaSelector, long allowedJoiningTimeMs) {
    super(context, mediaSelector, allowedJoiningTimeMs);
  }

  public CustomMediaCodecVideoRenderer(Context context,
                                MediaCodecSelector mediaSelector,
                                long allowedJoiningTimeMs,
                                Handler eventHandler,
                                VideoRendererEventListener eventListener,
                                int maxDroppedFramesToNotify) {
    super(context, mediaSelector, allowedJoiningTimeMs, eventHandler, eventListener,
        maxDroppedFramesToNotify);
  }

  public CustomMediaCodecVideoRenderer(Context context,
                                MediaCodecSelector mediaSelector,
                                long allowedJoiningTimeMs,
                                boolean enableDecoderFallback,
                                Handler eventHandler,
                                VideoRendererEventListener eventListener,
                                int maxDroppedFramesToNotify) {
    super(context, mediaSelector, allowedJoiningTimeMs, enableDecoderFallback, eventHandler,
        eventListener, maxDroppedFramesToNotify);
  }

  /**
   * Only change from the superclass: one extra key on the format it builds. Every other value
   * comes through unchanged.
   */
  @Override
  protected MediaFormat getMediaFormat(Format format, String codecMimeType,
                                       MediaCodecVideoRenderer.CodecMaxValues codecMaxValues,
                                       float codecOperatingRate, boolean deviceNeedsNoPostProcessWorkaround,
                                       int tunnelingAudioSessionId) {
    // The key is set after the superclass call, so it is added on top of the superclass values.
    // Setting it before this call would have nothing to write into.
    MediaFormat mediaFormat = super.getMediaFormat(format, codecMimeType, codecMaxValues,
        codecOperatingRate, deviceNeedsNoPostProcessWorkaround, tunnelingAudioSessionId);

    // Let the codec push blank buffers when it shuts down.
    MediaFormatUtil.maybeSetInteger(mediaFormat, "push-blank-buffers-on-shutdown", 1);

    return mediaFormat;
  }
}
