/*
 * Stand-in for the Google IMA SDK (com.google.ads.interactivemedia.v3, not served here): only the
 * members the library calls. No ad server is reached through it.
 */
package com.google.ads.interactivemedia.v3.api;

import java.util.Map;

public interface StreamRequest {

  enum StreamFormat {
    DASH,
    HLS
  }

  StreamFormat getFormat();

  void setFormat(StreamFormat format);

  Map<String, String> getAdTagParameters();

  void setAdTagParameters(Map<String, String> adTagParameters);
}
