// Host stand-in (test class path): the platform's response envelope, shared by the bookmarks, heartbeat and
// stream-concurrency areas: {"header":{"source","code","message","system_time","errors"},"data":...}, code 0 for
// success (com.ixletor.vstb7.platform.model.ResponseHeader, DataResponse.isSuccess). A request is the user's when
// it carries the platform's bearer token and the user's token (X-Authorization, the headers AuthorizedHttpCall
// adds); the user token keys the user's state.
package rnhost.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import org.json.JSONArray;
import org.json.JSONObject;

final class PlatformReply {
  private PlatformReply() {}

  interface Endpoint {
    void handle(HttpExchange exchange) throws Exception;
  }

  /** org.json throws the checked JSONException; the server's handlers may throw IOException only. */
  static HttpHandler endpoint(Endpoint endpoint) {
    return exchange -> {
      try {
        endpoint.handle(exchange);
      } catch (IOException e) {
        throw e;
      } catch (Exception e) {
        throw new IOException(e);
      }
    };
  }

  static void success(HttpExchange exchange, Object data) throws Exception {
    JSONObject body = new JSONObject().put("header", header(0, "OK", new JSONArray()));
    if (data != null) body.put("data", data);
    Backend.json(exchange, 200, body.toString());
  }

  static void failure(HttpExchange exchange, int code, int errorCode, String description) throws Exception {
    JSONArray errors = new JSONArray().put(new JSONObject().put("code", errorCode).put("description", description));
    Backend.json(exchange, code == 401 ? 401 : 200, new JSONObject().put("header", header(code, description, errors)).toString());
  }

  /** The user's token, or null after answering 401 when the platform or user token is missing. */
  static String user(HttpExchange exchange) throws Exception {
    String bearer = exchange.getRequestHeaders().getFirst("Authorization");
    String user = exchange.getRequestHeaders().getFirst("X-Authorization");
    if (bearer == null || !bearer.startsWith("Bearer ") || user == null || user.isEmpty()) {
      failure(exchange, 401, 40100, "platform access token or user token missing");
      return null;
    }
    return user;
  }

  private static JSONObject header(int code, String message, JSONArray errors) throws Exception {
    return new JSONObject().put("source", "platform-stand-in").put("code", code).put("message", message)
        .put("system_time", System.currentTimeMillis()).put("errors", errors);
  }
}
