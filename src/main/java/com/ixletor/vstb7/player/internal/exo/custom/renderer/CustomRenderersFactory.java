/*
 * Builds the video renderer list for a DefaultRenderersFactory subclass. It always appends a
 * CustomMediaCodecVideoRenderer built with this factory's codec adapter factory. Unless the
 * extension mode is 0, it then tries to load the VP9 and AV1 extension renderers by reflection.
 * They go before or after the built-in renderer through one shared insertion index, so the ones
 * found keep VP9-then-AV1 order. A missing extension class is skipped, and any other reflection
 * failure is rethrown.
 */
package com.ixletor.vstb7.player.internal.exo.custom.renderer;

import android.content.Context;
import android.os.Handler;

import androidx.media3.common.util.Log;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.Renderer;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.video.VideoRendererEventListener;

import java.lang.reflect.Constructor;
import java.util.ArrayList;

public class CustomRenderersFactory extends DefaultRenderersFactory {
  private static final String TAG = "CustomRenderersFactory";
  /**
   * Passed as maxDroppedFramesToNotify to the built-in renderer and to both reflectively built
   * extension renderers.
   */
  private static final int MAX_DROPPED_VIDEO_FRAME_COUNT_TO_NOTIFY = 50;

  public CustomRenderersFactory(Context context) {
    super(context);
  }

  @Override
  protected void buildVideoRenderers(Context context,
                                     int extensionRendererMode,
                                     MediaCodecSelector mediaCodecSelector,
                                     boolean enableDecoderFallback,
                                     Handler eventHandler,
                                     VideoRendererEventListener eventListener,
                                     long allowedVideoJoiningTimeMs,
                                     ArrayList<Renderer> out) {
    // Appended at the end of out, so out.size() below points just past the built-in renderer and
    // extensions are placed relative to it.
    out.add(
        new CustomMediaCodecVideoRenderer(
            context,
            getCodecAdapterFactory(),
            mediaCodecSelector,
            allowedVideoJoiningTimeMs,
            enableDecoderFallback,
            eventHandler,
            eventListener,
            MAX_DROPPED_VIDEO_FRAME_COUNT_TO_NOTIFY));
    // Extension renderers are off.
    if (extensionRendererMode == 0) {
      return;
    }
    // Worked example with an empty out on entry: the size is 1 after the built-in add, so mode 1
    // inserts at 1 (after it) and mode 2 moves the index to 0 (before it). Any mode other than 0
    // and 2 behaves like 1.
    int extensionRendererIndex = out.size();
    // Extension renderers are preferred over the built-in one.
    if (extensionRendererMode == 2) {
      extensionRendererIndex--;
    }

    try {
      // Class.forName throws ClassNotFoundException when the vp9 extension is not on the
      // classpath, and the first catch below swallows it.
      Class<?> clazz = Class.forName("androidx.media3.decoder.vp9.LibvpxVideoRenderer");
      // Looks up a public (long, Handler, VideoRendererEventListener, int) constructor. If none
      // exists, NoSuchMethodException reaches the generic catch and becomes a RuntimeException.
      Constructor<?> constructor =
          clazz.getConstructor(
              Long.TYPE,
              Handler.class,
              VideoRendererEventListener.class,
              Integer.TYPE);
      Renderer renderer =
          (Renderer) constructor.newInstance(
              allowedVideoJoiningTimeMs,
              eventHandler,
              eventListener,
              MAX_DROPPED_VIDEO_FRAME_COUNT_TO_NOTIFY);
      // The post-increment makes AV1 land right after VP9. In mode 2 with both present the order
      // is VP9 at 0, AV1 at 1, built-in at 2.
      out.add(extensionRendererIndex++, renderer);
      Log.i(TAG, "Loaded LibvpxVideoRenderer.");
    } catch (ClassNotFoundException e) {
      // Expected if the app was built without the vp9 extension.
    } catch (Exception e) {
      // The extension is present, but instantiation failed.
      throw new RuntimeException("Error instantiating VP9 extension", e);
    }

    // This try is independent of the VP9 one, so AV1 is still tried when VP9 is missing and then
    // uses the unchanged index.
    try {
      Class<?> clazz = Class.forName("androidx.media3.decoder.av1.Libgav1VideoRenderer");
      Constructor<?> constructor = clazz.getConstructor(
              Long.TYPE,
              Handler.class,
              VideoRendererEventListener.class,
              Integer.TYPE);
      Renderer renderer = (Renderer) constructor
              .newInstance(
                      allowedVideoJoiningTimeMs,
                      eventHandler,
                      eventListener,
                      MAX_DROPPED_VIDEO_FRAME_COUNT_TO_NOTIFY);
      out.add(extensionRendererIndex++, renderer);
      Log.i(TAG, "Loaded Libgav1VideoRenderer.");
    } catch (ClassNotFoundException e) {
      // Expected if the app was built without the av1 extension.
    } catch (Exception e) {
      // The extension is present, but instantiation failed.
      throw new RuntimeException("Error instantiating AV1 extension", e);
    }
  }
}
