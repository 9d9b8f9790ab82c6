// Host stand-in (test class path): the platform backend's heartbeat endpoint, on the loopback Backend, with the
// payloads of com.ixletor.vstb7.heartbeat.internal.HeartbeatServiceImpl: the heartbeat endpoint URL is
// ${backend}/platform/heartbeat. State: each user's heartbeats in memory.
//   PUT /platform/heartbeat   X-Heartbeat: <token>; body HeartbeatRequest {deviceId, itemId, offset, cty, prid}
//       -> data HeartbeatResponse {heartbeatToken, heartbeatAction: "CONTINUE"}; a missing token or body field
//       answers a failure header (code 400, error 40003)
package rnhost.backend;

import com.sun.net.httpserver.HttpExchange;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONObject;

public final class HeartbeatArea implements Backend.Area {
  static final String PATH = "/platform/heartbeat";

  /** user token -> heartbeats received, in order (the request body plus its token). */
  final Map<String, List<JSONObject>> heartbeats = new ConcurrentHashMap<>();

  @Override
  public void install(Backend backend) {
    backend.handle(PATH, PlatformReply.endpoint(this::serve));
  }

  void serve(HttpExchange exchange) throws Exception {
    String user = PlatformReply.user(exchange);
    if (user == null) return;
    if (!exchange.getRequestMethod().equals("PUT")) {
      Backend.send(exchange, 405, "text/plain", "heartbeats are PUT");
      return;
    }
    JSONObject request = new JSONObject(Backend.body(exchange));
    String token = exchange.getRequestHeaders().getFirst("X-Heartbeat");
    if (token == null || token.isEmpty() || request.optString("deviceId").isEmpty()
        || request.optString("itemId").isEmpty()) {
      PlatformReply.failure(exchange, 400, 40003, "heartbeat token, deviceId and itemId are required");
      return;
    }
    heartbeats.computeIfAbsent(user, u -> new CopyOnWriteArrayList<>()).add(request.put("heartbeatToken", token));
    PlatformReply.success(exchange, new JSONObject().put("heartbeatToken", token).put("heartbeatAction", "CONTINUE"));
  }
}
