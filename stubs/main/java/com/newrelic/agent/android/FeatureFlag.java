// Stand-in for the New Relic Android agent's FeatureFlag (com.newrelic.agent.android:android-agent is not served
// by the registries here): the feature names that vstb7's NewRelicFeatureFlag maps.
package com.newrelic.agent.android;

public enum FeatureFlag {
  HttpResponseBodyCapture, CrashReporting, AnalyticsEvents, InteractionTracing, DefaultInteractions,
  NetworkRequests, NetworkErrorRequests, HandledExceptions, DistributedTracing, NativeReporting, AppStartMetrics,
  FedRampEnabled, OfflineStorage, LogReporting, BackgroundReporting, EventPersistence
}
