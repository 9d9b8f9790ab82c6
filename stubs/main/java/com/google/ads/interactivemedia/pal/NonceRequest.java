/*
 * Stand-in for the Google PAL SDK (com.google.ads.interactivemedia.pal, not served here): only the
 * members the library calls. No Google server is reached: the nonce is made on the device.
 */
package com.google.ads.interactivemedia.pal;

/**
 * Every builder setter ignores its argument, while PAL's request keeps these values for the nonce;
 * the loader here makes a random nonce whatever the request holds.
 */
public final class NonceRequest {

  private NonceRequest() {}

  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    public Builder continuousPlayback(boolean continuousPlayback) {
      return this;
    }

    public Builder descriptionURL(String descriptionURL) {
      return this;
    }

    public Builder iconsSupported(boolean iconsSupported) {
      return this;
    }

    public Builder nonceLengthLimit(int nonceLengthLimit) {
      return this;
    }

    public Builder playerType(String playerType) {
      return this;
    }

    public Builder playerVersion(String playerVersion) {
      return this;
    }

    public Builder ppid(String ppid) {
      return this;
    }

    public Builder willAdAutoPlay(boolean willAdAutoPlay) {
      return this;
    }

    public Builder willAdPlayMuted(boolean willAdPlayMuted) {
      return this;
    }

    public Builder videoPlayerHeight(int videoPlayerHeight) {
      return this;
    }

    public Builder videoPlayerWidth(int videoPlayerWidth) {
      return this;
    }

    public Builder omidPartnerName(String omidPartnerName) {
      return this;
    }

    public Builder omidPartnerVersion(String omidPartnerVersion) {
      return this;
    }

    /**
     * The request that comes back holds nothing.
     */
    public NonceRequest build() {
      return new NonceRequest();
    }
  }
}
