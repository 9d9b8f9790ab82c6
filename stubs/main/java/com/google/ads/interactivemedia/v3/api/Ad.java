/*
 * Stand-in for the Google IMA SDK (com.google.ads.interactivemedia.v3, not served here): only the
 * members the library calls. No ad server is reached through it.
 */
package com.google.ads.interactivemedia.v3.api;

public interface Ad {
  String getAdId();

  String getCreativeAdId();

  String getCreativeId();

  String getAdSystem();

  String getTitle();

  String getDescription();

  String getAdvertiserName();

  String getSurveyUrl();

  double getDuration();

  boolean isSkippable();

  double getSkipTimeOffset();

  AdPodInfo getAdPodInfo();
}
