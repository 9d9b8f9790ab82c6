// Stand-in for the New Relic Android agent's NewRelic (com.newrelic.agent.android:android-agent is not served by
// the registries here): the members vstb7's NewRelicAnalyticsReporter calls. start() marks the agent started;
// custom events are accepted and sent nowhere.
package com.newrelic.agent.android;

import android.content.Context;
import java.util.EnumSet;
import java.util.Map;

public final class NewRelic {
  private static final EnumSet<FeatureFlag> features = EnumSet.noneOf(FeatureFlag.class);
  private static boolean started;

  private NewRelic() {}

  public static NewRelic withApplicationToken(String token) {
    return new NewRelic();
  }

  public NewRelic withLogLevel(int level) {
    return this;
  }

  public void start(Context context) {
    started = true;
  }

  public static boolean isStarted() {
    return started;
  }

  public static void enableFeature(FeatureFlag featureFlag) {
    features.add(featureFlag);
  }

  public static void disableFeature(FeatureFlag featureFlag) {
    features.remove(featureFlag);
  }

  public static boolean recordCustomEvent(String eventType, String eventName, Map<String, Object> eventAttributes) {
    return started;
  }
}
