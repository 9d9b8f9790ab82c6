// Host stand-in (test class path): a Triton-style audio station on the loopback Backend, for
// com.ixletor.vstb7.player.triton (TritonAudioStreamPlayer and its SidebandMetadataEventHandler). The player puts one
// session id in place of "~sbmid~" in both URLs, so a station's content and side-band metadata are asked for with
// the same sbmid:
//   GET /triton/<station>/stream?sbmid=<id>  the station's audio: examples/media/triton/<station>.m4a (AAC in MP4, which
//       a player can seek in, made with: ffmpeg -f lavfi -i sine=frequency=440:duration=8 -ac 2 -ar 48000 -c:a aac
//       -b:a 24k -movflags +faststart station.m4a)
//   GET /triton/<station>/sbm?sbmid=<id>     the side-band metadata, text/event-stream: one "data:" event a cue point
//       {type, name (track, speech, ad, sweeper), timestamp (ms into the stream), parameters}, then the end of the
//       stream; a station without audio answers 404 to both
// No state: the backend's request log shows each request's sbmid.
package rnhost.backend;

import com.sun.net.httpserver.HttpExchange;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public final class TritonArea implements Backend.Area {
  /** The cue points every station sends: a track at the start, an ad five seconds in. */
  static final List<String> CUE_POINTS = List.of(
      "{\"type\":\"event\",\"name\":\"track\",\"timestamp\":0,\"parameters\":{\"track_id\":\"t-1\","
          + "\"cue_title\":\"Loopback Blues\",\"track_artist_name\":\"The Localhosts\",\"track_album_name\":\"127\","
          + "\"cue_time_duration\":\"8000\"}}",
      "{\"type\":\"event\",\"name\":\"ad\",\"timestamp\":5000,\"parameters\":{\"ad_id\":\"ad-1\","
          + "\"cue_title\":\"Station break\",\"ad_type\":\"spot\",\"cue_time_duration\":\"3000\"}}");

  @Override
  public void install(Backend backend) {
    backend.handle("/triton/", this::serve);
  }

  void serve(HttpExchange exchange) throws java.io.IOException {
    String[] parts = exchange.getRequestURI().getPath().substring("/triton/".length()).split("/");
    Path audio = parts.length == 2 && parts[0].matches("[\\w-]+")
        ? Path.of(System.getProperty("host.root", "..")).resolve("examples/media/triton/" + parts[0] + ".m4a") : null;
    if (audio == null || !Files.isRegularFile(audio) || !(parts[1].equals("stream") || parts[1].equals("sbm"))) {
      Backend.send(exchange, 404, "text/plain", "no such station");
      return;
    }
    if (parts[1].equals("stream")) {
      byte[] data = Files.readAllBytes(audio);
      exchange.getResponseHeaders().set("Content-Type", "audio/mp4");
      exchange.sendResponseHeaders(200, data.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(data);
      }
      return;
    }
    StringBuilder events = new StringBuilder();
    for (String cuePoint : CUE_POINTS) events.append("data: ").append(cuePoint).append("\n\n");
    Backend.send(exchange, 200, "text/event-stream", events.toString());
  }
}
