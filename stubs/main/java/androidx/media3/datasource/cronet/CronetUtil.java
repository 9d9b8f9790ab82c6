/*
 * Stand-in for media3-datasource-cronet's CronetUtil (not served here): only the member the library
 * calls. There is no Cronet provider, so no engine is built and callers fall back to another stack.
 */
package androidx.media3.datasource.cronet;

import android.content.Context;
import androidx.annotation.Nullable;
import org.chromium.net.CronetEngine;

public final class CronetUtil {

  private CronetUtil() {}

  @Nullable
  public static CronetEngine buildCronetEngine(Context context) {
    return null;
  }
}
