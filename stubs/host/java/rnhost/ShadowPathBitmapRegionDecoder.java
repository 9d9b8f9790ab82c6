// Host stand-in (test class path): the device's image region decoder. Robolectric's BitmapRegionDecoder shadow opens
// an image from a stream, a descriptor or bytes, but not from a file path alone (the form API 31 added, which the
// seek-thumbnail preview uses), and it can't decode a region without options, which Android allows. This shadow
// opens the file as the older form does and decodes with default options. It is installed for the tests and the
// example host in src/test/resources/robolectric.properties.
package rnhost;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.os.Build;
import java.io.IOException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapRegionDecoder;

@Implements(BitmapRegionDecoder.class)
public class ShadowPathBitmapRegionDecoder extends ShadowBitmapRegionDecoder {

  @Implementation(minSdk = Build.VERSION_CODES.S)
  protected static BitmapRegionDecoder newInstance(String pathName) throws IOException {
    return newInstance(pathName, false);
  }

  @Implementation
  @Override
  protected Bitmap decodeRegion(Rect rect, BitmapFactory.Options options) {
    return super.decodeRegion(rect, options != null ? options : new BitmapFactory.Options());
  }
}
