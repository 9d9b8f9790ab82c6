/*
 * Stand-in for the Google IMA SDK (com.google.ads.interactivemedia.v3, not served here): only the
 * members the library calls. No ad server is reached through it.
 */
package com.google.ads.interactivemedia.v3.api;

public final class ImaSdkFactory {

  private static final ImaSdkFactory INSTANCE = new ImaSdkFactory();

  private ImaSdkFactory() {}

  public static ImaSdkFactory getInstance() {
    return INSTANCE;
  }

  public ImaSdkSettings createImaSdkSettings() {
    return new ImaSdkSettings() {
      private boolean autoPlayAdBreaks = true;
      private String language = "en";

      @Override
      public void setAutoPlayAdBreaks(boolean autoPlayAdBreaks) {
        this.autoPlayAdBreaks = autoPlayAdBreaks;
      }

      @Override
      public boolean getAutoPlayAdBreaks() {
        return autoPlayAdBreaks;
      }

      @Override
      public void setLanguage(String language) {
        this.language = language;
      }

      @Override
      public String getLanguage() {
        return language;
      }
    };
  }
}
