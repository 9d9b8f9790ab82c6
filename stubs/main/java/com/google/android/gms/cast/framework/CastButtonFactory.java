// Stand-in for Google Cast (play-services-cast-framework, not served here):
// com.google.android.gms.cast.framework.CastButtonFactory. On a device it hands the cast button the Cast route
// selector, and a tap opens the route chooser (no session) or the controller with "stop casting" (a session). Here a
// tap on the button stands for picking the one stand-in device, or for stopping the cast when a session is on.
package com.google.android.gms.cast.framework;

import android.content.Context;
import androidx.mediarouter.app.MediaRouteButton;

public final class CastButtonFactory {
  private CastButtonFactory() {}

  public static void setUpMediaRouteButton(Context context, MediaRouteButton mediaRouteButton) {
    SessionManager sessionManager = CastContext.getSharedInstance(context).getSessionManager();
    mediaRouteButton.setOnClickListener(v -> {
      if (sessionManager.getCurrentCastSession() == null) {
        sessionManager.startSession();
      } else {
        sessionManager.endCurrentSession(true);
      }
    });
  }
}
