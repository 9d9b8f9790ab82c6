// Stand-in for Google Cast (play-services-cast, not served here): com.google.android.gms.cast.MediaMetadata, the
// title, numbers and images a sender attaches to the media it casts. Only the members the project calls.
package com.google.android.gms.cast;

import com.google.android.gms.common.images.WebImage;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the media type, values and images, shown only by toString; putString and putInt accept any
 * key, unlike Cast, which throws when a known key expects the other type.
 */
public class MediaMetadata {
  public static final int MEDIA_TYPE_GENERIC = 0;
  public static final int MEDIA_TYPE_MOVIE = 1;
  public static final int MEDIA_TYPE_TV_SHOW = 2;
  public static final int MEDIA_TYPE_MUSIC_TRACK = 3;
  public static final int MEDIA_TYPE_PHOTO = 4;
  public static final int MEDIA_TYPE_AUDIOBOOK_CHAPTER = 5;
  public static final int MEDIA_TYPE_USER = 100;

  public static final String KEY_TITLE = "com.google.android.gms.cast.metadata.TITLE";
  public static final String KEY_SUBTITLE = "com.google.android.gms.cast.metadata.SUBTITLE";
  public static final String KEY_SERIES_TITLE = "com.google.android.gms.cast.metadata.SERIES_TITLE";
  public static final String KEY_SEASON_NUMBER = "com.google.android.gms.cast.metadata.SEASON_NUMBER";
  public static final String KEY_EPISODE_NUMBER = "com.google.android.gms.cast.metadata.EPISODE_NUMBER";

  private final int mediaType;
  private final Map<String, Object> values = new LinkedHashMap<>();
  private final List<WebImage> images = new ArrayList<>();

  public MediaMetadata(int mediaType) {
    this.mediaType = mediaType;
  }

  public void putString(String key, String value) { values.put(key, value); }

  public void putInt(String key, int value) { values.put(key, value); }

  public void addImage(WebImage image) { images.add(image); }

  @Override
  public String toString() {
    return "MediaMetadata{mediaType=" + mediaType + ", " + values + ", images=" + images + "}";
  }
}
