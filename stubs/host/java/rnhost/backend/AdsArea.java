// Host stand-in (test class path): the ad servers the ad jobs talk to, on the loopback Backend. Documents follow what
// the SDK's own parsers read (player.ad.brightcove's VMAP parsers, player.ad.mediatailor's session and tracking JSON
// adapters, player.triton's VAST parser); the stream they point at is examples/media/ads/stitched.mp4, 10 s with its
// ads already stitched in: a 2 s preroll (0-2 s), content 2-5 s, a 2 s midroll (5-7 s), content 7-10 s.
//   GET  /ads/vmap                     VMAP: Brightcove extension (contenturi = the stitched stream, 6 s of content in
//                                      a 10 s payload), a skippable preroll and a midroll at content time 3 s with a
//                                      web companion
//   POST /ads/mediatailor/session      MediaTailor session: {"manifestUrl","trackingUrl"} (relative to this URL)
//   GET  /ads/mediatailor/tracking     MediaTailor tracking: the two avails of the stitched stream
//   GET  /ads/vast-companion           VAST with one 300x250 companion (static resource, impression, creativeView and
//                                      click tracking)
//   GET  /ads/track/<event>            tracking pixels: 200, recorded in Backend.requests
// Any other /ads path answers 404 (an ad tag URL that fails).
package rnhost.backend;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;

public final class AdsArea implements Backend.Area {

  @Override
  public void install(Backend backend) {
    String base = backend.url();
    backend.handle("/ads/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      if (path.equals("/ads/vmap")) {
        Backend.send(exchange, 200, "application/xml", vmap(base));
      } else if (path.equals("/ads/mediatailor/session") && exchange.getRequestMethod().equals("POST")) {
        Backend.body(exchange);
        Backend.json(exchange, 200,
            "{\"manifestUrl\":\"/static/ads/stitched.mp4?aws.sessionId=mt-session-1\","
                + "\"trackingUrl\":\"/ads/mediatailor/tracking\"}");
      } else if (path.equals("/ads/mediatailor/tracking")) {
        Backend.json(exchange, 200, tracking());
      } else if (path.equals("/ads/vast-companion")) {
        Backend.send(exchange, 200, "application/xml", vastCompanion(base));
      } else if (path.startsWith("/ads/track/")) {
        Backend.send(exchange, 200, "text/plain", "");
      } else {
        notFound(exchange);
      }
    });
  }

  private static void notFound(HttpExchange exchange) throws IOException {
    Backend.send(exchange, 404, "text/plain", "no ad here");
  }

  public static String vmap(String base) {
    return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        + "<vmap:VMAP xmlns:vmap=\"http://www.iab.net/videosuite/vmap\" version=\"1.0\">\n"
        + " <vmap:AdBreak breakId=\"preroll\" breakType=\"linear\" timeOffset=\"start\">\n"
        + "  <vmap:AdSource id=\"preroll-ad\"><vmap:VASTData>\n"
        + "   <VAST version=\"3.0\"><Ad id=\"ad-preroll\"><InLine><AdTitle>Preroll</AdTitle><Creatives><Creative>\n"
        + "    <Linear skipoffset=\"00:00:01.000\"><Duration>00:00:02.000</Duration></Linear>\n"
        + "   </Creative></Creatives></InLine></Ad></VAST>\n"
        + "  </vmap:VASTData></vmap:AdSource>\n"
        + " </vmap:AdBreak>\n"
        + " <vmap:AdBreak breakId=\"midroll-1\" breakType=\"linear\" timeOffset=\"00:00:03.000\">\n"
        + "  <vmap:AdSource id=\"midroll-ad\"><vmap:VASTData>\n"
        + "   <VAST version=\"3.0\"><Ad id=\"ad-midroll\"><InLine><AdTitle>Midroll</AdTitle><Creatives>\n"
        + "    <Creative><Linear><Duration>00:00:02.000</Duration></Linear></Creative>\n"
        + "    <Creative><CompanionAds><Companion apiFramework=\"web\" width=\"300\" height=\"250\">\n"
        + "     <IFrameResource>" + base + "/static/ads/companion.html</IFrameResource>\n"
        + "    </Companion></CompanionAds></Creative>\n"
        + "   </Creatives></InLine></Ad></VAST>\n"
        + "  </vmap:VASTData></vmap:AdSource>\n"
        + " </vmap:AdBreak>\n"
        + " <vmap:Extensions>\n"
        + "  <bc:Brightcove xmlns:bc=\"http://www.brightcove.com\" contenturi=\"" + base + "/static/ads/stitched.mp4\""
        + " contentlength=\"6.000\" payloadlength=\"10.000\"/>\n"
        + " </vmap:Extensions>\n"
        + "</vmap:VMAP>\n";
  }

  public static String tracking() {
    return "{\"avails\":["
        + "{\"availId\":\"1\",\"startTime\":\"1970-01-01T00:00:00.000Z\",\"startTimeInSeconds\":0.0,"
        + "\"duration\":\"PT2S\",\"durationInSeconds\":2.0,\"ads\":[{\"adId\":\"mt-preroll\","
        + "\"startTime\":\"1970-01-01T00:00:00.000Z\",\"startTimeInSeconds\":0.0,\"durationInSeconds\":2.0}]},"
        + "{\"availId\":\"2\",\"startTime\":\"1970-01-01T00:00:05.000Z\",\"startTimeInSeconds\":5.0,"
        + "\"duration\":\"PT2S\",\"durationInSeconds\":2.0,\"ads\":[{\"adId\":\"mt-midroll\","
        + "\"startTime\":\"1970-01-01T00:00:05.000Z\",\"startTimeInSeconds\":5.0,\"durationInSeconds\":2.0}]}"
        + "]}";
  }

  public static String vastCompanion(String base) {
    return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        + "<VAST version=\"3.0\"><Ad id=\"banner-1\"><InLine>\n"
        + " <AdTitle>Banner</AdTitle>\n"
        + " <Impression>" + base + "/ads/track/impression</Impression>\n"
        + " <Creatives><Creative><CompanionAds>\n"
        + "  <Companion width=\"300\" height=\"250\">\n"
        + "   <StaticResource creativeType=\"text/html\">" + base + "/static/ads/companion.html</StaticResource>\n"
        + "   <TrackingEvents><Tracking event=\"creativeView\">" + base + "/ads/track/creativeView</Tracking>"
        + "</TrackingEvents>\n"
        + "   <CompanionClickThrough>" + base + "/static/ads/companion.html?clicked</CompanionClickThrough>\n"
        + "   <CompanionClickTracking>" + base + "/ads/track/click</CompanionClickTracking>\n"
        + "  </Companion>\n"
        + " </CompanionAds></Creative></Creatives>\n"
        + "</InLine></Ad></VAST>\n";
  }
}
