package com.ixletor.vstb7.player.ad.mediatailor;

public final class R {

  private R() {
  }
}
