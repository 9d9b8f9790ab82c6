// Host-side stand-in (test class path): a Robolectric shadow of Google Play services' AdvertisingIdClient.
// Under Robolectric there is no Google Play services app to bind to, so getAdvertisingIdInfo answers from here
// with a fixed advertising ID. src/test/resources/robolectric.properties installs it (shadows=..., with
// instrumentedPackages=com.google.android.gms.ads.identifier) for the tests and the example host.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AdvertisingIdClient.class)
public class ShadowAdvertisingIdClient {

  public static final String ADVERTISING_ID = "38400000-8cf0-11bd-b23e-10b96e40000d";

  @Implementation
  protected static AdvertisingIdClient.Info getAdvertisingIdInfo(Context context) {
    return new AdvertisingIdClient.Info(ADVERTISING_ID, false);
  }
}
