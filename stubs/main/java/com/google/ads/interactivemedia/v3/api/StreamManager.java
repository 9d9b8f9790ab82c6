/*
 * Stand-in for the Google IMA SDK (com.google.ads.interactivemedia.v3, not served here): only the
 * members the library calls. No ad server is reached through it.
 */
package com.google.ads.interactivemedia.v3.api;

import java.util.List;
import java.util.Map;

public interface StreamManager {
  long getContentTimeMsForStreamTimeMs(long streamTimeMs);

  long getStreamTimeMsForContentTimeMs(long contentTimeMs);

  List<CuePoint> getCuePoints();

  CuePoint getPreviousCuePointForStreamTimeMs(long streamTimeMs);

  void replaceAdTagParameters(Map<String, String> adTagParameters);

  String getStreamId();

  void addAdErrorListener(AdErrorEvent.AdErrorListener adErrorListener);

  void addAdEventListener(AdEvent.AdEventListener adEventListener);

  void init(AdsRenderingSettings adsRenderingSettings);

  void destroy();
}
