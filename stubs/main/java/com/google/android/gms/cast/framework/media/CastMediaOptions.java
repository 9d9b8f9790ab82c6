// Stand-in for Google Cast (play-services-cast-framework, not served here):
// com.google.android.gms.cast.framework.media.CastMediaOptions: the media notification's options and the app's
// expanded controller activity. The project calls only the builder.
package com.google.android.gms.cast.framework.media;

public final class CastMediaOptions {
  private NotificationOptions notificationOptions;
  private String expandedControllerActivityClassName;

  public static final class Builder {
    private final CastMediaOptions options = new CastMediaOptions();

    public Builder setNotificationOptions(NotificationOptions notificationOptions) {
      options.notificationOptions = notificationOptions;
      return this;
    }

    public Builder setExpandedControllerActivityClassName(String className) {
      options.expandedControllerActivityClassName = className;
      return this;
    }

    public CastMediaOptions build() { return options; }
  }
}
