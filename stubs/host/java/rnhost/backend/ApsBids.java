// Host stand-in (test class path): the Amazon Publisher Services bid endpoint of the platform backend's replacement.
// POST /aps/bids takes the OpenRTB-like request that PlatformCoreExtensions.getAmazonPublisherServicesBids posts
// (APSBidRequest: id, app, device, imp[] with video.ext.slotId, regs) and answers an APSBidResponse with one bid per
// impression, derived from it: impid is the impression's id, the targeting slot is "<slotId>_<w>x<h>"; the response
// id is the request's, the region "na", and the brm id counts the bid responses served. A request without
// impressions or an impression without a slot id answers 400.
package rnhost.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;

public final class ApsBids implements Backend.Area {
  /** Bids answered so far, for the life of the server. */
  private int served;

  @Override
  public void install(Backend backend) {
    backend.handle("/aps/bids", this::bids);
  }

  private void bids(HttpExchange exchange) throws IOException {
    if (!exchange.getRequestMethod().equals("POST")) {
      Backend.json(exchange, 405, "{\"error\":\"POST only\"}");
      return;
    }
    JsonObject request = JsonParser.parseString(Backend.body(exchange)).getAsJsonObject();
    JsonArray imps = request.has("imp") ? request.getAsJsonArray("imp") : new JsonArray();
    if (imps.size() == 0) {
      Backend.json(exchange, 400, "{\"error\":\"no impressions\"}");
      return;
    }
    String requestId = request.has("id") && !request.get("id").isJsonNull() ? request.get("id").getAsString() : "";
    JsonArray bids = new JsonArray();
    for (JsonElement element : imps) {
      JsonObject imp = element.getAsJsonObject();
      JsonObject video = imp.getAsJsonObject("video");
      JsonObject videoExt = video == null ? null : video.getAsJsonObject("ext");
      if (videoExt == null || !videoExt.has("slotId")) {
        Backend.json(exchange, 400, "{\"error\":\"impression without slotId\"}");
        return;
      }
      JsonArray slots = new JsonArray();
      slots.add(videoExt.get("slotId").getAsString() + "_" + video.get("w").getAsInt() + "x" + video.get("h").getAsInt());
      JsonObject targeting = new JsonObject();
      targeting.add("amznslots", slots);
      JsonObject bidExt = new JsonObject();
      bidExt.add("targeting", targeting);
      JsonObject bid = new JsonObject();
      bid.add("ext", bidExt);
      bid.addProperty("impid", imp.has("id") && !imp.get("id").isJsonNull() ? imp.get("id").getAsString() : "");
      bids.add(bid);
    }
    JsonArray regions = new JsonArray();
    regions.add("na");
    JsonArray brmIds = new JsonArray();
    brmIds.add(String.valueOf(++served));
    JsonObject ext = new JsonObject();
    ext.add("amznregion", regions);
    ext.add("amznbrmId", brmIds);
    JsonObject seatBid = new JsonObject();
    seatBid.add("bid", bids);
    JsonArray seatBids = new JsonArray();
    seatBids.add(seatBid);
    JsonObject response = new JsonObject();
    response.add("ext", ext);
    response.addProperty("cur", "USD");
    response.addProperty("instrPixelURL", "http://127.0.0.1/aps/pixel");
    response.addProperty("id", requestId);
    response.add("seatbid", seatBids);
    Backend.json(exchange, 200, response.toString());
  }
}
