// Stand-in for Google Cast (play-services-cast-framework, not served here):
// com.google.android.gms.cast.framework.media.NotificationOptions: the media notification's actions (those of the
// compact view by index) and the activity a tap opens. The stand-in posts no notification; the project calls only the
// builder.
package com.google.android.gms.cast.framework.media;

import java.util.ArrayList;
import java.util.List;

public final class NotificationOptions {
  private List<String> actions = new ArrayList<>();
  private int[] compatActionIndices = new int[0];
  private String targetActivityClassName;

  public static final class Builder {
    private final NotificationOptions options = new NotificationOptions();

    public Builder setActions(List<String> actions, int[] compatActionIndices) {
      options.actions = new ArrayList<>(actions);
      options.compatActionIndices = compatActionIndices.clone();
      return this;
    }

    public Builder setTargetActivityClassName(String className) {
      options.targetActivityClassName = className;
      return this;
    }

    public NotificationOptions build() { return options; }
  }
}
