/*
 * Captures a player, a key set, a listener, callbacks, content data, an index and a page state.
 * Each one-argument invoke forwards all seven, with that argument cast to l0_2, to
 * MicrodramaVideoPageExoKt.playerListenerEffect and returns its result.
 */
package com.ixletor.vstb7.shorts.internal.compose;

import androidx.media3.exoplayer.ExoPlayer;

import com.ixletor.vstb7.shorts.model.MicrodramaCallbacks;
import com.ixletor.vstb7.shorts.model.MicrodramaContentData;

import java.util.Set;

import k1.l0_2;
import k1.o1_2;

import pu.l_2;

public final class MicrodramaVideoPageInvoker implements l_2 {

  public final ExoPlayer player;

  public final Set keys;

  public final MicrodramaVideoPageExoKt$MicrodramaVideoPageExo$listener$1$1 listener;

  public final MicrodramaCallbacks callbacks;

  public final MicrodramaContentData contentData;

  public final int index;

  public final o1_2 pageState;

  public MicrodramaVideoPageInvoker(
      ExoPlayer player,
      Set keys,
      MicrodramaVideoPageExoKt$MicrodramaVideoPageExo$listener$1$1 listener,
      MicrodramaCallbacks callbacks,
      MicrodramaContentData contentData,
      int index,
      o1_2 pageState) {
    this.player = player;
    this.keys = keys;
    this.listener = listener;
    this.callbacks = callbacks;
    this.contentData = contentData;
    this.index = index;
    this.pageState = pageState;
  }

  /**
   * A non-l0_2 argument fails the cast with ClassCastException. The fields are final, so only this
   * argument varies between calls.
   */
  @Override
  public final Object invoke(Object scope) {
    return MicrodramaVideoPageExoKt.playerListenerEffect(
        this.player,
        this.keys,
        this.listener,
        this.callbacks,
        this.contentData,
        this.index,
        this.pageState,
        (l0_2) scope);
  }
}
