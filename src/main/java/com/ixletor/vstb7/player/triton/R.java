package com.ixletor.vstb7.player.triton;

public final class R {

  private R() {
  }
}
