/*
 * Stand-in for the Google PAL SDK (com.google.ads.interactivemedia.pal, not served here): only the
 * members the library calls. No Google server is reached: the nonce is made on the device.
 */
package com.google.ads.interactivemedia.pal;

public final class ConsentSettings {

  private ConsentSettings() {}

  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    public Builder allowStorage(boolean allowStorage) {
      return this;
    }

    public ConsentSettings build() {
      return new ConsentSettings();
    }
  }
}
