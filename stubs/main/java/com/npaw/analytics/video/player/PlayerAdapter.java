// Stand-in for the NPAW plugin 7's PlayerAdapter (not served by the registries here): holds the player it
// reports on; events are not sent anywhere.
package com.npaw.analytics.video.player;

import java.util.Map;

public class PlayerAdapter {
  private final Object player;

  public PlayerAdapter(Object player) {
    this.player = player;
  }

  public Object getPlayer() {
    return player;
  }

  public void fireEvent(String eventName, Map<String, String> dimensions) {}
}
