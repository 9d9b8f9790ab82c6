/*
 * Stand-in for media3-exoplayer-ima's ImaServerSideAdInsertionUriBuilder (the module is not served
 * here): only the members the library calls. It builds an "ssai://" URI that carries the values set,
 * as the real builder does; the stand-in media source fails on such a URI.
 */
package androidx.media3.exoplayer.ima;

import android.net.Uri;
import java.util.Map;

public final class ImaServerSideAdInsertionUriBuilder {

  private final Uri.Builder uriBuilder =
      new Uri.Builder().scheme("ssai").authority("dai.google.com");

  private ImaServerSideAdInsertionUriBuilder set(String key, Object value) {
    // Each call appends a parameter, so a key set twice appears twice, and a null value becomes
    // the text "null"; the media3 builder keeps only the last value of each field.
    uriBuilder.appendQueryParameter(key, String.valueOf(value));
    return this;
  }

  public ImaServerSideAdInsertionUriBuilder setAssetKey(String assetKey) {
    return set("assetKey", assetKey);
  }

  public ImaServerSideAdInsertionUriBuilder setAuthToken(String authToken) {
    return set("authToken", authToken);
  }

  public ImaServerSideAdInsertionUriBuilder setContentSourceId(String contentSourceId) {
    return set("contentSourceId", contentSourceId);
  }

  public ImaServerSideAdInsertionUriBuilder setVideoId(String videoId) {
    return set("videoId", videoId);
  }

  public ImaServerSideAdInsertionUriBuilder setFormat(int format) {
    return set("format", format);
  }

  public ImaServerSideAdInsertionUriBuilder setAdsId(String adsId) {
    return set("adsId", adsId);
  }

  public ImaServerSideAdInsertionUriBuilder setApiKey(String apiKey) {
    return set("apiKey", apiKey);
  }

  public ImaServerSideAdInsertionUriBuilder setContentUrl(String contentUrl) {
    return set("contentUrl", contentUrl);
  }

  public ImaServerSideAdInsertionUriBuilder setStreamActivityMonitorId(String streamActivityMonitorId) {
    return set("streamActivityMonitorId", streamActivityMonitorId);
  }

  public ImaServerSideAdInsertionUriBuilder setManifestSuffix(String manifestSuffix) {
    return set("manifestSuffix", manifestSuffix);
  }

  public ImaServerSideAdInsertionUriBuilder setAdTagParameters(Map<String, String> adTagParameters) {
    for (Map.Entry<String, String> entry : adTagParameters.entrySet()) {
      set("adTagParameter." + entry.getKey(), entry.getValue());
    }
    return this;
  }

  public ImaServerSideAdInsertionUriBuilder setLoadVideoTimeoutMs(int loadVideoTimeoutMs) {
    return set("loadVideoTimeoutMs", loadVideoTimeoutMs);
  }

  public Uri build() {
    // Nothing is checked here, while media3's build() throws when it has neither an asset key nor
    // both a content source id and a video id.
    return uriBuilder.build();
  }
}
