// Stand-in for Google Cast (play-services-cast, not served here): com.google.android.gms.cast.MediaTrack, an audio,
// video or text track of the media on the receiver. Only the constants and getters the project calls.
package com.google.android.gms.cast;

public final class MediaTrack {
  public static final int TYPE_TEXT = 1;
  public static final int TYPE_AUDIO = 2;
  public static final int TYPE_VIDEO = 3;

  private final long id;
  private final int type;
  private final String contentType;
  private final String language;

  MediaTrack(long id, int type, String contentType, String language) {
    this.id = id;
    this.type = type;
    this.contentType = contentType;
    this.language = language;
  }

  public long getId() { return id; }

  public int getType() { return type; }

  public String getContentType() { return contentType; }

  public String getLanguage() { return language; }
}
