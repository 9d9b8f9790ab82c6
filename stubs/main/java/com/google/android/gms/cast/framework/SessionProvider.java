// Stand-in for Google Cast (play-services-cast-framework, not served here):
// com.google.android.gms.cast.framework.SessionProvider, a provider of sessions other than Cast's own. The project adds
// none (its OptionsProvider returns no list), so the stand-in is the type alone.
package com.google.android.gms.cast.framework;

public abstract class SessionProvider {}
