// Stand-in for Google Cast (play-services-cast-framework, not served here):
// com.google.android.gms.cast.framework.CastContext, the entry point of the Cast framework: one per application,
// with its SessionManager, the cast state, and the options that the app's OptionsProvider (named in its manifest)
// gives. The stand-in network holds one cast device, so the state starts at NOT_CONNECTED (a device is available) and
// follows the sessions SessionManager starts and ends.
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

public class CastContext {
  private static final String OPTIONS_PROVIDER_CLASS_NAME_KEY = "com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME";

  private static CastContext sharedInstance;

  private final Context applicationContext;
  private final SessionManager sessionManager = new SessionManager(this);
  private final CastOptions castOptions;
  private final List<CastStateListener> castStateListeners = new CopyOnWriteArrayList<>();
  private int castState = CastState.NOT_CONNECTED;

  private CastContext(Context applicationContext) {
    this.applicationContext = applicationContext;
    this.castOptions = optionsProvider(applicationContext).getCastOptions(applicationContext);
  }

  /** The app's OptionsProvider, named in its manifest's meta-data as the real framework requires. */
  private static OptionsProvider optionsProvider(Context context) {
    try {
      Bundle metaData = context.getPackageManager()
          .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
      String name = metaData == null ? null : metaData.getString(OPTIONS_PROVIDER_CLASS_NAME_KEY);
      if (name == null) {
        throw new IllegalStateException("The fully qualified name of the implementation of OptionsProvider must be "
            + "provided as a metadata in the AndroidManifest.xml with key " + OPTIONS_PROVIDER_CLASS_NAME_KEY + ".");
      }
      return (OptionsProvider) Class.forName(name).getDeclaredConstructor().newInstance();
    } catch (PackageManager.NameNotFoundException | ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  public static synchronized CastContext getSharedInstance(Context context) {
    Context applicationContext = context.getApplicationContext();
    if (sharedInstance == null || sharedInstance.applicationContext != applicationContext) {
      sharedInstance = new CastContext(applicationContext);
    }
    return sharedInstance;
  }

  /** The real framework loads on the executor; the stand-in has nothing to load and completes at once. */
  public static Task<CastContext> getSharedInstance(Context context, Executor executor) {
    return Tasks.forResult(getSharedInstance(context));
  }

  public SessionManager getSessionManager() { return sessionManager; }

  public CastOptions getCastOptions() { return castOptions; }

  public int getCastState() { return castState; }

  public void addCastStateListener(CastStateListener listener) {
    if (!castStateListeners.contains(listener)) castStateListeners.add(listener);
  }

  public void removeCastStateListener(CastStateListener listener) {
    castStateListeners.remove(listener);
  }

  void setCastState(int newState) {
    if (castState == newState) return;
    castState = newState;
    for (CastStateListener l : castStateListeners) l.onCastStateChanged(newState);
  }
}
