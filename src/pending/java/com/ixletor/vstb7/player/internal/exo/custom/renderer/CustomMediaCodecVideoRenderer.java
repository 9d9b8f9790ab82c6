package com.ixletor.vstb7.player.internal.exo.custom.renderer;

import android.content.Context;
import android.media.MediaFormat;
import android.os.Handler;

import androidx.media3.exoplayer.mediacodec.l_2;
import androidx.media3.exoplayer.mediacodec.z_2;
import androidx.media3.exoplayer.video.k_2;
import androidx.media3.exoplayer.video.n0_2;

import o5.y_2;

/**
 * Video renderer that is registered by {@link CustomRenderersFactory}.
 */
public class CustomMediaCodecVideoRenderer extends k_2 {

  /**
   * Overload used by CustomRenderersFactory. It is the only one that takes a codec adapter factory
   * and passes it on through t.
   */
  public CustomMediaCodecVideoRenderer(Context context, l_2.b_2 codecAdapterFactory,
      z_2 mediaSelector,
      long allowedJoiningTimeMs, boolean enableDecoderFallback,
      Handler eventHandler, n0_2 eventListener,
      int maxDroppedFramesToNotify) {
    super(new k_2.d_2(context)
        .y(mediaSelector)
        .t(codecAdapterFactory)
        .r(allowedJoiningTimeMs)
        .u(enableDecoderFallback)
        .v(eventHandler)
        .w(eventListener)
        .x(maxDroppedFramesToNotify));
  }

  /**
   * Same as the overload above, plus assumedMinimumCodecOperatingRate. This is the only overload
   * that calls s; the others leave that value as k_2.d_2(context) has it.
   */
  public CustomMediaCodecVideoRenderer(Context context, l_2.b_2 codecAdapterFactory,
      z_2 mediaSelector,
      long allowedJoiningTimeMs, boolean enableDecoderFallback,
      Handler eventHandler, n0_2 eventListener,
      int maxDroppedFramesToNotify, float assumedMinimumCodecOperatingRate) {
    super(new k_2.d_2(context)
        .y(mediaSelector)
        .t(codecAdapterFactory)
        .r(allowedJoiningTimeMs)
        .u(enableDecoderFallback)
        .v(eventHandler)
        .w(eventListener)
        .x(maxDroppedFramesToNotify)
        .s(assumedMinimumCodecOperatingRate));
  }

  /**
   * The shorter overloads differ only in which chained calls they make. Anything not passed stays
   * as k_2.d_2(context) has it.
   */
  public CustomMediaCodecVideoRenderer(Context context, z_2 mediaSelector) {
    super(new k_2.d_2(context)
        .y(mediaSelector));
  }

  public CustomMediaCodecVideoRenderer(Context context, z_2 mediaSelector, long allowedJoiningTimeMs) {
    super(new k_2.d_2(context)
        .y(mediaSelector)
        .r(allowedJoiningTimeMs));
  }

  public CustomMediaCodecVideoRenderer(Context context,
                                z_2 mediaSelector,
                                long allowedJoiningTimeMs,
                                Handler eventHandler,
                                n0_2 eventListener,
                                int maxDroppedFramesToNotify) {
    super(new k_2.d_2(context)
        .y(mediaSelector)
        .r(allowedJoiningTimeMs)
        .v(eventHandler)
        .w(eventListener)
        .x(maxDroppedFramesToNotify));
  }

  public CustomMediaCodecVideoRenderer(Context context,
                                z_2 mediaSelector,
                                long allowedJoiningTimeMs,
                                boolean enableDecoderFallback,
                                Handler eventHandler,
                                n0_2 eventListener,
                                int maxDroppedFramesToNotify) {
    super(new k_2.d_2(context)
        .y(mediaSelector)
        .r(allowedJoiningTimeMs)
        .u(enableDecoderFallback)
        .v(eventHandler)
        .w(eventListener)
        .x(maxDroppedFramesToNotify));
  }

  /**
   * Only change from the superclass: one extra key on the format it builds. Every other value
   * comes through unchanged.
   */
  @Override
  protected MediaFormat getMediaFormat(y_2 format, String codecMimeType,
                                       k_2.e_2 codecMaxValues,
                                       float codecOperatingRate, boolean deviceNeedsNoPostProcessWorkaround,
                                       int tunnelingAudioSessionId) {
    // The key is set after the superclass call, so it is added on top of the superclass values.
    // Setting it before this call would have nothing to write into.
    MediaFormat mediaFormat = super.getMediaFormat(format, codecMimeType, codecMaxValues,
        codecOperatingRate, deviceNeedsNoPostProcessWorkaround, tunnelingAudioSessionId);

    // Let the codec push blank buffers when it shuts down.
    r5.z_2.d(mediaFormat, "push-blank-buffers-on-shutdown", 1);

    return mediaFormat;
  }
}
