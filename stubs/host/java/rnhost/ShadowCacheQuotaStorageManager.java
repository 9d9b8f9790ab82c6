// Host stand-in (test class path): the device's storage service. Under Robolectric StorageManager finds no storage
// device for an app directory and no cache quota, so the thumbnail cache (vstb7 DiskImageCache) would never learn its
// size. This shadow places every path on the default volume and gives it a 64 MB cache quota, as a device would. It
// is installed for the tests and the example host in src/test/resources/robolectric.properties.
package rnhost;

import android.os.storage.StorageManager;
import java.io.File;
import java.util.UUID;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStorageManager;

@Implements(StorageManager.class)
public class ShadowCacheQuotaStorageManager extends ShadowStorageManager {

  @Implementation
  protected UUID getUuidForPath(File path) {
    return StorageManager.UUID_DEFAULT;
  }

  @Implementation
  protected long getCacheQuotaBytes(UUID storageUuid) {
    return 64L * 1024 * 1024;
  }
}
