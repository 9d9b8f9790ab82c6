// Stand-in for Google Cast (play-services-cast-framework, not served here):
// com.google.android.gms.cast.framework.CastSession, a session with the stand-in cast device that SessionManager
// starts. Only the members the project calls. Messages on a custom namespace are accepted and go nowhere: the
// stand-in device runs no receiver application that would answer them.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;
import java.util.HashMap;
import java.util.Map;

public class CastSession {
  private final CastDevice castDevice;
  private final String sessionId;
  private final RemoteMediaClient remoteMediaClient = new RemoteMediaClient();
  private final Map<String, Cast.MessageReceivedCallback> messageCallbacks = new HashMap<>();
  private boolean connected = true;

  CastSession(CastDevice castDevice, String sessionId) {
    this.castDevice = castDevice;
    this.sessionId = sessionId;
  }

  public CastDevice getCastDevice() { return castDevice; }

  public String getSessionId() { return sessionId; }

  public boolean isConnected() { return connected; }

  public boolean isDisconnected() { return !connected; }

  /** Null once the session has ended, as the real session gives no client then. */
  public RemoteMediaClient getRemoteMediaClient() { return connected ? remoteMediaClient : null; }

  public PendingResult<Status> sendMessage(String namespace, String message) {
    return PendingResults.immediatePendingResult(connected ? Status.RESULT_SUCCESS : new Status(2005, "Not connected"));
  }

  public void setMessageReceivedCallbacks(String namespace, Cast.MessageReceivedCallback callback) {
    messageCallbacks.put(namespace, callback);
  }

  public void removeMessageReceivedCallbacks(String namespace) {
    messageCallbacks.remove(namespace);
  }

  void end(boolean stopCasting) {
    if (stopCasting) remoteMediaClient.stop();
    connected = false;
    messageCallbacks.clear();
  }
}
