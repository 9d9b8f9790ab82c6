// Stand-in for Google Cast (play-services-cast, not served here): com.google.android.gms.cast.AdBreakInfo. The
// project only passes lists of it through (MediaInfo.getAdBreaks), so it has no members.
package com.google.android.gms.cast;

public final class AdBreakInfo {
  private AdBreakInfo() {}
}
