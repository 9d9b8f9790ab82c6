// Stand-in for Google Cast (play-services-cast-framework, not served here):
// com.google.android.gms.cast.framework.CastStateListener, told by CastContext when the cast state changes.
package com.google.android.gms.cast.framework;

public interface CastStateListener {
  void onCastStateChanged(int newState);
}
