/*
 * Holds the fourteen arguments of a bottom bar call, captured once at construction. Each
 * two-argument invoke passes them, in constructor order and followed by those two arguments, to
 * BottomBarKt.bottomBarEntry and returns its result. Every field is final, so the same bar values
 * go out on every call and only the composer and change values differ.
 */
package com.ixletor.vstb7.shorts.internal.compose.components;

import androidx.compose.ui.d_2;
import androidx.media3.exoplayer.ExoPlayer;

import com.ixletor.vstb7.shorts.internal.compose.OverlayUiStateCallbacks;
import com.ixletor.vstb7.shorts.internal.model.OverlayUiState;
import com.ixletor.vstb7.shorts.model.MicrodramaCallbacks;
import com.ixletor.vstb7.shorts.model.MicrodramaContentData;

import pu.l_2;
import pu.p_2;

public final class BottomBarContent implements p_2 {

  public final String title;

  public final int index;

  public final float alpha;

  public final d_2 modifier;

  public final MicrodramaContentData contentData;

  public final ExoPlayer player;

  public final MicrodramaCallbacks callbacks;

  public final l_2 content;

  public final OverlayUiState uiState;

  public final OverlayUiStateCallbacks uiStateCallbacks;

  public final boolean visible;

  public final int first;

  public final int second;

  public final int third;

  /**
   * Stores every argument as given, with no null checks. Callers must supply the values in the
   * same order bottomBarEntry expects them.
   */
  public BottomBarContent(
      String title,
      int index,
      float alpha,
      d_2 modifier,
      MicrodramaContentData contentData,
      ExoPlayer player,
      MicrodramaCallbacks callbacks,
      l_2 content,
      OverlayUiState uiState,
      OverlayUiStateCallbacks uiStateCallbacks,
      boolean visible,
      int first,
      int second,
      int third) {
    this.title = title;
    this.index = index;
    this.alpha = alpha;
    this.modifier = modifier;
    this.contentData = contentData;
    this.player = player;
    this.callbacks = callbacks;
    this.content = content;
    this.uiState = uiState;
    this.uiStateCallbacks = uiStateCallbacks;
    this.visible = visible;
    this.first = first;
    this.second = second;
    this.third = third;
  }

  /**
   * The composer must be a k1.l_2 and the change value an Integer, or a ClassCastException is
   * thrown before bottomBarEntry is reached. The visible flag and the three trailing ints are
   * forwarded unchanged, with no use made of them here.
   */
  @Override
  public final Object invoke(Object composer, Object changed) {
    return BottomBarKt.bottomBarEntry(
        this.title,
        this.index,
        this.alpha,
        this.modifier,
        this.contentData,
        this.player,
        this.callbacks,
        this.content,
        this.uiState,
        this.uiStateCallbacks,
        this.visible,
        this.first,
        this.second,
        this.third,
        (k1.l_2) composer,
        (Integer) changed);
  }
}
