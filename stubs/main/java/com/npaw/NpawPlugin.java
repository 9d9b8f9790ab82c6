// Stand-in for the NPAW (Youbora) plugin 7 (not served by the registries here): the plugin members that
// vstb7's NPAWAnalyticsReporter calls. It sends nothing anywhere: the app analytics calls are no-ops, and the
// video builder gives a VideoAdapter that only keeps what it is given.
package com.npaw;

import com.npaw.analytics.video.VideoAdapter;
import com.npaw.core.options.AnalyticsOptions;
import java.util.Map;

public class NpawPlugin {
  private final AnalyticsOptions analyticsOptions;
  private final AppAnalytics appAnalytics = new AppAnalytics();

  NpawPlugin(String accountCode, AnalyticsOptions analyticsOptions) {
    this.analyticsOptions = analyticsOptions;
  }

  public AnalyticsOptions getAnalyticsOptions() {
    return analyticsOptions;
  }

  public AppAnalytics getAppAnalytics() {
    return appAnalytics;
  }

  public VideoBuilder videoBuilder() {
    return new VideoBuilder();
  }

  public void destroy() {
    NpawPluginProvider.clear(this);
  }

  /** The app (session) analytics of the plugin. */
  public static class AppAnalytics {
    public void fireSessionStart(String screenName, Map<String, String> dimensions) {}

    public void fireSessionStop() {}

    public void fireEvent(String eventName, Map<String, String> dimensions) {}
  }

  /** Builds the adapter of one video view. */
  public static class VideoBuilder {
    public VideoBuilder setIdentifier(String identifier) {
      return this;
    }

    public VideoAdapter build() {
      return new VideoAdapter();
    }
  }
}
