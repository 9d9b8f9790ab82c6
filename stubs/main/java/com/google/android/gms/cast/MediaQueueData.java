// Stand-in for Google Cast (play-services-cast, not served here): com.google.android.gms.cast.MediaQueueData. The
// project only passes null for it (MediaLoadRequestData.Builder.setQueueData), so it has no members.
package com.google.android.gms.cast;

public final class MediaQueueData {
  private MediaQueueData() {}
}
