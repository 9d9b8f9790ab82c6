// Stand-in for Google Cast (play-services-cast-framework, not served here):
// com.google.android.gms.cast.framework.media.ImageHints: the type and size in pixels of an image a view asks for.
package com.google.android.gms.cast.framework.media;

public class ImageHints {
  private final int type;
  private final int widthInPixels;
  private final int heightInPixels;

  public ImageHints(int type, int widthInPixels, int heightInPixels) {
    this.type = type;
    this.widthInPixels = widthInPixels;
    this.heightInPixels = heightInPixels;
  }
}
