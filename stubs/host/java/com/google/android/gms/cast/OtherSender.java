// Host stand-in (test class path): another sender on the stand-in cast device's network (a second phone, a browser).
// It loads media of its own, with text tracks and then audio tracks in the given languages (ids from 1 on) and the
// given tracks active, into the current cast session, as such a sender does; the receiver then reports that media and
// its tracks to every sender. The example host's "otherSender" line uses it; it sits in Cast's package to describe the
// tracks as the receiver does.
package com.google.android.gms.cast;

import android.content.Context;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import java.util.ArrayList;
import java.util.List;

public final class OtherSender {
  private OtherSender() {}

  public static String load(
      Context context, String contentId, List<String> textLanguages, List<String> audioLanguages, long[] active) {
    CastSession session = CastContext.getSharedInstance(context).getSessionManager().getCurrentCastSession();
    if (session == null) return "finds no cast session";
    List<MediaTrack> tracks = new ArrayList<>();
    for (int i = 0; i < textLanguages.size(); i++) {
      tracks.add(new MediaTrack(i + 1, MediaTrack.TYPE_TEXT, "text/vtt", textLanguages.get(i)));
    }
    for (int i = 0; i < audioLanguages.size(); i++) {
      tracks.add(new MediaTrack(textLanguages.size() + i + 1, MediaTrack.TYPE_AUDIO, "audio/mp4", audioLanguages.get(i)));
    }
    session.getRemoteMediaClient().load(new MediaLoadRequestData.Builder()
        .setMediaInfo(new MediaInfo.Builder(contentId).setMediaTracks(tracks).build()).setActiveTrackIds(active)
        .setAutoplay(true).build());
    return "loads " + contentId + " with text tracks " + textLanguages
        + (audioLanguages.isEmpty() ? "" : " and audio tracks " + audioLanguages);
  }
}
