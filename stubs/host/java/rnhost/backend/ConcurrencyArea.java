// Host stand-in (test class path): the platform backend's stream-concurrency endpoints, on the loopback Backend, with
// the paths and payloads of com.ixletor.vstb7.streamconcurrency.internal.StreamConcurrencyServiceImpl (body ClientID
// {deviceId}) and of the heartbeat package's StreamConcurrencyServiceImpl (body StreamConcurrencyRequest {deviceId,
// itemId, cty, prid}). Base URL: ${backend}/platform. State: each user's streams in memory, by device.
//   PUT    /platform/user/stream/create             reserves or refreshes the device's stream -> no data; a new
//          stream past the user's limit (LIMIT) answers a failure header (code 429, error 42901)
//   DELETE /platform/user/stream/delete/{deviceId}  releases it -> no data; an unknown device: failure (404, 40402)
package rnhost.backend;

import com.sun.net.httpserver.HttpExchange;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONObject;

public final class ConcurrencyArea implements Backend.Area {
  static final String BASE = "/platform/user/stream/";
  /** Streams a user may hold at once. */
  public static final int LIMIT = 1;

  /** user token -> device id -> the last request for its stream (plus the X-Heartbeat token, if sent). */
  final Map<String, Map<String, JSONObject>> streams = new ConcurrentHashMap<>();

  @Override
  public void install(Backend backend) {
    backend.handle(BASE, PlatformReply.endpoint(this::serve));
  }

  synchronized void serve(HttpExchange exchange) throws Exception {
    String user = PlatformReply.user(exchange);
    if (user == null) return;
    Map<String, JSONObject> mine = streams.computeIfAbsent(user, u -> new LinkedHashMap<>());
    String method = exchange.getRequestMethod();
    String path = exchange.getRequestURI().getPath().substring(BASE.length());
    if (method.equals("PUT") && path.equals("create")) {
      JSONObject request = new JSONObject(Backend.body(exchange));
      String deviceId = request.optString("deviceId", "");
      if (deviceId.isEmpty()) {
        PlatformReply.failure(exchange, 400, 40002, "deviceId is required");
      } else if (!mine.containsKey(deviceId) && mine.size() >= LIMIT) {
        PlatformReply.failure(exchange, 429, 42901, "maximum of " + LIMIT + " concurrent streams reached");
      } else {
        String token = exchange.getRequestHeaders().getFirst("X-Heartbeat");
        if (token != null) request.put("heartbeatToken", token);
        mine.put(deviceId, request);
        PlatformReply.success(exchange, null);
      }
    } else if (method.equals("DELETE") && path.startsWith("delete/")) {
      String deviceId = path.substring("delete/".length());
      if (mine.remove(deviceId) != null) PlatformReply.success(exchange, null);
      else PlatformReply.failure(exchange, 404, 40402, "no stream for device " + deviceId);
    } else {
      Backend.send(exchange, 404, "text/plain", "no stream endpoint " + method + " " + exchange.getRequestURI());
    }
  }
}
