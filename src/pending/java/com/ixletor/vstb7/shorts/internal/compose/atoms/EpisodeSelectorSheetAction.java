/*
 * A zero-argument action that forwards its five captured values to
 * EpisodeSelectorSheetKt$EpisodeSelectorSheet$4$TabRowRenderer.forwardEpisodeTabClick, in
 * constructor order, and returns that call's result.
 */
package com.ixletor.vstb7.shorts.internal.compose.atoms;

import java.util.List;

import k1.o1_2;

import kotlinx.coroutines.CoroutineScope;

import pu.a_2;

import w0.j0_2;

public final class EpisodeSelectorSheetAction implements a_2 {

  public final EpisodeItem item;

  public final CoroutineScope scope;

  public final o1_2 state;

  /**
   * A raw List stored as passed; this class neither reads nor checks it.
   */
  public final List episodes;

  public final j0_2 modifier;

  public EpisodeSelectorSheetAction(
      EpisodeItem item, CoroutineScope scope, o1_2 state, List episodes, j0_2 modifier) {
    this.item = item;
    this.scope = scope;
    this.state = state;
    this.episodes = episodes;
    this.modifier = modifier;
  }

  @Override
  public final Object invoke() {
    return EpisodeSelectorSheetKt$EpisodeSelectorSheet$4$TabRowRenderer.forwardEpisodeTabClick(
        this.item, this.scope, this.state, this.episodes, this.modifier);
  }
}
