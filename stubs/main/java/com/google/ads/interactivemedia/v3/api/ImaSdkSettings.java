/*
 * Stand-in for the Google IMA SDK (com.google.ads.interactivemedia.v3, not served here): only the
 * members the library calls. No ad server is reached through it.
 */
package com.google.ads.interactivemedia.v3.api;

public interface ImaSdkSettings {
  void setAutoPlayAdBreaks(boolean autoPlayAdBreaks);

  boolean getAutoPlayAdBreaks();

  void setLanguage(String language);

  String getLanguage();

  void setPlayerType(String playerType);

  String getPlayerType();

  void setPlayerVersion(String playerVersion);

  String getPlayerVersion();
}
