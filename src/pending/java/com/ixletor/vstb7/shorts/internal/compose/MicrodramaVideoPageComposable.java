/*
 * Holds fifteen page arguments captured once at construction. Each two-argument invoke passes them
 * unchanged, followed by those two arguments, to MicrodramaVideoPageExoKt.videoPageEntry and
 * returns its result. Every field is final, so repeated calls differ only in the composer and
 * change values they receive.
 */
package com.ixletor.vstb7.shorts.internal.compose;

import androidx.media3.exoplayer.ExoPlayer;

import com.ixletor.vstb7.shorts.internal.VideoOverlay;
import com.ixletor.vstb7.shorts.internal.compose.viewModel.OverlayViewModel;
import com.ixletor.vstb7.shorts.model.MicrodramaCallbacks;
import com.ixletor.vstb7.shorts.model.MicrodramaConfig;
import com.ixletor.vstb7.shorts.model.MicrodramaContentData;

import pu.a_2;
import pu.l_2;
import pu.p_2;

public final class MicrodramaVideoPageComposable implements p_2 {

  public final int startIndex;

  public final int pageCount;

  public final ExoPlayer player;

  public final a_2 onPrevious;

  public final a_2 onNext;

  public final float progress;

  public final VideoOverlay overlay;

  public final MicrodramaContentData contentData;

  public final MicrodramaConfig config;

  public final MicrodramaCallbacks callbacks;

  public final OverlayViewModel viewModel;

  public final l_2 content;

  /**
   * These three ints are forwarded last among the captured values, in this order. The order must
   * match the parameters of videoPageEntry.
   */
  public final int first;

  public final int second;

  public final int third;

  /**
   * Each argument is stored exactly as given, with no null, range or consistency checks, for
   * example on startIndex against pageCount.
   */
  public MicrodramaVideoPageComposable(
      int startIndex,
      int pageCount,
      ExoPlayer player,
      a_2 onPrevious,
      a_2 onNext,
      float progress,
      VideoOverlay overlay,
      MicrodramaContentData contentData,
      MicrodramaConfig config,
      MicrodramaCallbacks callbacks,
      OverlayViewModel viewModel,
      l_2 content,
      int first,
      int second,
      int third) {
    this.startIndex = startIndex;
    this.pageCount = pageCount;
    this.player = player;
    this.onPrevious = onPrevious;
    this.onNext = onNext;
    this.progress = progress;
    this.overlay = overlay;
    this.contentData = contentData;
    this.config = config;
    this.callbacks = callbacks;
    this.viewModel = viewModel;
    this.content = content;
    this.first = first;
    this.second = second;
    this.third = third;
  }

  /**
   * The first argument must be a k1.l_2 and the second an Integer, or the casts throw
   * ClassCastException before videoPageEntry runs. The captured values keep their constructor
   * order in the call.
   */
  @Override
  public final Object invoke(Object composer, Object changed) {
    return MicrodramaVideoPageExoKt.videoPageEntry(
        this.startIndex,
        this.pageCount,
        this.player,
        this.onPrevious,
        this.onNext,
        this.progress,
        this.overlay,
        this.contentData,
        this.config,
        this.callbacks,
        this.viewModel,
        this.content,
        this.first,
        this.second,
        this.third,
        (k1.l_2) composer,
        (Integer) changed);
  }
}
