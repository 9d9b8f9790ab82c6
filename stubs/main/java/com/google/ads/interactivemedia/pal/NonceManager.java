/*
 * Stand-in for the Google PAL SDK (com.google.ads.interactivemedia.pal, not served here): only the
 * members the library calls. No Google server is reached: the nonce is made on the device.
 */
package com.google.ads.interactivemedia.pal;

import android.view.MotionEvent;

public final class NonceManager {

  private final String nonce;

  NonceManager(String nonce) {
    this.nonce = nonce;
  }

  public String getNonce() {
    return nonce;
  }

  public void sendAdTouch(MotionEvent motionEvent) {}

  public void sendAdClick() {}

  public void sendPlaybackStart() {}

  public void sendPlaybackEnd() {}
}
