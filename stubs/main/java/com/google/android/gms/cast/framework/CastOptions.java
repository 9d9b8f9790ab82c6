// Stand-in for Google Cast (play-services-cast-framework, not served here):
// com.google.android.gms.cast.framework.CastOptions. The project only reads it from CastContext (CastManager's
// castOptions) and calls none of its members.
package com.google.android.gms.cast.framework;

public final class CastOptions {
  CastOptions() {}
}
