package com.ixletor.vstb7.player.ad.brightcove;

public final class R {

  private R() {}
}
