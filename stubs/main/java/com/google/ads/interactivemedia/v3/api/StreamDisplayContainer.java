/*
 * Stand-in for the Google IMA SDK (com.google.ads.interactivemedia.v3, not served here): only the
 * members the library calls. No ad server is reached through it.
 */
package com.google.ads.interactivemedia.v3.api;

public interface StreamDisplayContainer {
  void registerFriendlyObstruction(FriendlyObstruction friendlyObstruction);
}
