// Host-side stand-in (test class path): a Robolectric shadow of Google Play services' GoogleApiAvailability. Under
// Robolectric no Google Play services app is installed (and the host app's manifest has no
// com.google.android.gms.version entry), so the real check throws; on the device the host stands for, Play services
// are there (the Cast framework of stubs/main stands in for them), and the check answers SUCCESS. Install it with
// @Config(shadows = ShadowGoogleApiAvailability.class) and instrumentedPackages = "com.google.android.gms.common".
package com.google.android.gms.common;

import android.content.Context;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GoogleApiAvailability.class)
public class ShadowGoogleApiAvailability {

  @Implementation
  protected int isGooglePlayServicesAvailable(Context context) {
    return ConnectionResult.SUCCESS;
  }
}
