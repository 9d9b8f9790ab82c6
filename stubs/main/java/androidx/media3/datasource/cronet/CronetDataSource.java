/*
 * Stand-in for media3-datasource-cronet's CronetDataSource (not served here): only the factory
 * members the library calls. CronetUtil never yields an engine, so no data source is ever created.
 */
package androidx.media3.datasource.cronet;

import androidx.annotation.Nullable;
import androidx.media3.datasource.HttpDataSource;
import java.util.Map;
import java.util.concurrent.Executor;
import org.chromium.net.CronetEngine;

public final class CronetDataSource {

  private CronetDataSource() {}

  public static final class Factory implements HttpDataSource.Factory {

    public Factory(CronetEngine cronetEngine, Executor executor) {}

    @Override
    public Factory setDefaultRequestProperties(Map<String, String> defaultRequestProperties) {
      return this;
    }

    public Factory setUserAgent(@Nullable String userAgent) {
      return this;
    }

    public Factory setConnectionTimeoutMs(int connectTimeoutMs) {
      return this;
    }

    public Factory setReadTimeoutMs(int readTimeoutMs) {
      return this;
    }

    @Override
    public HttpDataSource createDataSource() {
      throw new UnsupportedOperationException("Cronet is a stand-in in this build");
    }
  }
}
