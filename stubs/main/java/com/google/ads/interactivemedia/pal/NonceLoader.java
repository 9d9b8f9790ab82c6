/*
 * Stand-in for the Google PAL SDK (com.google.ads.interactivemedia.pal, not served here): only the
 * members the library calls. No Google server is reached: the nonce is made on the device.
 */
package com.google.ads.interactivemedia.pal;

import android.content.Context;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.UUID;

public final class NonceLoader {

  public NonceLoader(Context context, ConsentSettings consentSettings) {}

  public Task<NonceManager> loadNonceManager(NonceRequest nonceRequest) {
    return Tasks.forResult(new NonceManager(UUID.randomUUID().toString().replace("-", "")));
  }
}
