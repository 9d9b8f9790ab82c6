// Stand-in for Google Cast (play-services-cast, not served here): com.google.android.gms.cast.Cast, with only the
// member the project calls — the callback a sender registers for a custom message namespace on a CastSession.
package com.google.android.gms.cast;

public final class Cast {
  private Cast() {}

  public interface MessageReceivedCallback {
    void onMessageReceived(CastDevice castDevice, String namespace, String message);
  }
}
