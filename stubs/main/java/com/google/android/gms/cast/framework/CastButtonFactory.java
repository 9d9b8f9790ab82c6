// Stand-in for Google Cast (play-services-cast-framework, not served here):
// com.google.android.gms.cast.framework.CastButtonFactory. On a device it hands the cast button (a view, or a menu
// item's action view) the Cast route selector, and a tap opens the route chooser (no session) or the controller with "stop casting" (a session). Here a
// tap on the button stands for picking the one stand-in device, or for stopping the cast when a session is on.
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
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

  /** Sets up the cast button that is the action view of the menu's item of that id. */
  public static MenuItem setUpMediaRouteButton(Context context, Menu menu, int menuResourceId) {
    MenuItem item = menu.findItem(menuResourceId);
    if (item == null) throw new IllegalArgumentException("menu doesn't contain a menu item whose ID is " + menuResourceId + ".");
    setUpMediaRouteButton(context, (MediaRouteButton) item.getActionView());
    return item;
  }
}
