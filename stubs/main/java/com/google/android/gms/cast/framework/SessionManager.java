// Stand-in for Google Cast (play-services-cast-framework, not served here):
// com.google.android.gms.cast.framework.SessionManager. Only the members the project calls, plus startSession(): on a
// device the user starts a session by picking a device in the cast button's route chooser; here the cast button
// (CastButtonFactory) calls startSession(), which connects to the one stand-in device and tells the listeners as the
// real framework does (starting, then started, with the cast state going CONNECTING, then CONNECTED).
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.CastDevice;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class SessionManager {
  /** The one cast device the stand-in finds on the network. */
  static final CastDevice STAND_IN_DEVICE =
      new CastDevice("stand-in-cast-device-1", "Stand-in Cast Device", "Stand-in Receiver", "1.0");

  private final CastContext castContext;
  private final List<SessionManagerListener<CastSession>> listeners = new CopyOnWriteArrayList<>();
  private CastSession currentSession;

  SessionManager(CastContext castContext) {
    this.castContext = castContext;
  }

  @SuppressWarnings("unchecked")
  public <T> void addSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
    if (!listeners.contains(listener)) listeners.add((SessionManagerListener<CastSession>) listener);
  }

  public <T> void removeSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
    listeners.remove(listener);
  }

  public CastSession getCurrentCastSession() { return currentSession; }

  /** Stand-in only: connects to the stand-in device, unless a session is already connected. */
  public void startSession() {
    if (currentSession != null) return;
    CastSession session = new CastSession(STAND_IN_DEVICE, UUID.randomUUID().toString());
    for (SessionManagerListener<CastSession> l : listeners) l.onSessionStarting(session);
    castContext.setCastState(CastState.CONNECTING);
    currentSession = session;
    castContext.setCastState(CastState.CONNECTED);
    for (SessionManagerListener<CastSession> l : listeners) l.onSessionStarted(session, session.getSessionId());
  }

  public void endCurrentSession(boolean stopCasting) {
    CastSession session = currentSession;
    if (session == null) return;
    for (SessionManagerListener<CastSession> l : listeners) l.onSessionEnding(session);
    session.end(stopCasting);
    currentSession = null;
    castContext.setCastState(CastState.NOT_CONNECTED);
    for (SessionManagerListener<CastSession> l : listeners) l.onSessionEnded(session, 0);
  }
}
