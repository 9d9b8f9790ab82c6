package com.ixletor.vstb7.streamconcurrency;

public final class R {

  private R() {
  }
}
