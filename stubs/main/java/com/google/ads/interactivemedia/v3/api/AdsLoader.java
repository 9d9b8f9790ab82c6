/*
 * Stand-in for the Google IMA SDK (com.google.ads.interactivemedia.v3, not served here): only the
 * members the library calls. No ad server is reached through it.
 */
package com.google.ads.interactivemedia.v3.api;

/** The ad loader of a stream display container. No DAI server is reached: a stream request fails. */
public interface AdsLoader {

  interface AdsLoadedListener {
    void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent);
  }

  void addAdErrorListener(AdErrorEvent.AdErrorListener adErrorListener);

  void addAdsLoadedListener(AdsLoadedListener adsLoadedListener);

  void requestStream(StreamRequest streamRequest);

  void release();
}
