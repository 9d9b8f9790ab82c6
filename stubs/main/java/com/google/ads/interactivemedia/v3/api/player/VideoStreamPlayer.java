/*
 * Stand-in for the Google IMA SDK (com.google.ads.interactivemedia.v3, not served here): only the
 * members the library calls. No ad server is reached through it.
 */
package com.google.ads.interactivemedia.v3.api.player;

import java.util.HashMap;
import java.util.List;

/** The app's player as the SDK drives it for a DAI stream. */
public interface VideoStreamPlayer {

  interface VideoStreamPlayerCallback {
    void onContentComplete();

    void onPause();

    void onResume();

    void onUserTextReceived(String userText);

    void onVolumeChanged(int percentage);
  }

  void addCallback(VideoStreamPlayerCallback videoStreamPlayerCallback);

  void removeCallback(VideoStreamPlayerCallback videoStreamPlayerCallback);

  VideoProgressUpdate getContentProgress();

  int getVolume();

  void loadUrl(String url, List<HashMap<String, String>> subtitles);

  void onAdBreakStarted();

  void onAdBreakEnded();

  void onAdPeriodStarted();

  void onAdPeriodEnded();

  void pause();

  void resume();

  void seek(long timeMs);
}
