// Stand-in for Google Cast (play-services-cast-framework, not served here):
// com.google.android.gms.cast.framework.CastOptions, which the app's OptionsProvider builds for CastContext: the
// receiver application to launch and the media options. The project calls only the builder.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.CastMediaOptions;

public final class CastOptions {
  private String receiverApplicationId;
  private CastMediaOptions castMediaOptions;

  CastOptions() {}

  public static final class Builder {
    private final CastOptions options = new CastOptions();

    public Builder setReceiverApplicationId(String receiverApplicationId) {
      options.receiverApplicationId = receiverApplicationId;
      return this;
    }

    public Builder setCastMediaOptions(CastMediaOptions castMediaOptions) {
      options.castMediaOptions = castMediaOptions;
      return this;
    }

    public CastOptions build() { return options; }
  }
}
