// Host stand-in (test class path): the platform backend's sign-in, device registration and content authorization
// endpoints, on the loopback Backend, with the payloads that com.ixletor.vstb7.platform's requests and JSON adapters
// define. State is in memory: the OAuth client it knows, the access tokens it issued, the devices it registered
// (with their signing secrets) and a small catalogue of assets.
//   POST /oauth2/token                                   form: grant_type=client_credentials, client_id, client_secret
//        -> {"access_token","token_type","expires_in","scope"} or 401 {"error":"invalid_client",...}
//   POST /platform/device/app/register                   Authorization: Bearer <access token>, X-Authorization: <user
//        token>, X-Client-Id; body {"UniqueId","castDeviceId"} -> {"header":{...},"data":{"secret","expiry","deviceId"}}
//   POST /platform/media/content/authorize               the same headers plus X-Device-Id (an HS256 JWS signed with
//        the device's secret); body ContentAuthorizationRequest -> {"header":{...},"data":ContentAuthorizationToken};
//        an asset not in the catalogue answers a failure header (code 404, errors [{code 40401, description}]).
//   POST /drm/license                                    the licence URL handed out for DRM assets: always refuses (403).
// The user token is the host app's sign-in, which this stand-in does not model: any non-empty X-Authorization passes.
package rnhost.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.json.JSONArray;
import org.json.JSONObject;

public final class PlatformAuthArea implements Backend.Area {
  public static final String CLIENT_ID = "example-client";
  public static final String CLIENT_SECRET = "example-secret";
  public static final String X_CLIENT_ID = "example-x-client";
  static final int TOKEN_LIFETIME_S = 3600;

  /** Catalogue: content id -> {mediaFormat, static file or stream path}. */
  static final Map<String, String[]> CATALOGUE = Map.of(
      "movie-1", new String[] {"mp4", "/static/clear.mp4"},
      "episode-7", new String[] {"dash", "/static/episode-7/manifest.mpd"});

  final Set<String> accessTokens = ConcurrentHashMap.newKeySet();
  /** Registered devices: device id -> Base64 signing secret. */
  final Map<String, String> devices = new ConcurrentHashMap<>();
  private final SecureRandom random = new SecureRandom();

  @Override
  public void install(Backend backend) {
    backend.handle("/oauth2/token", endpoint(this::token));
    backend.handle("/platform/device/app/register", endpoint(this::register));
    backend.handle("/platform/media/content/authorize", endpoint(exchange -> authorize(exchange, backend.url())));
    backend.handle("/drm/license", endpoint(exchange -> Backend.json(exchange, 403, oauthError("license_refused", "no licences"))));
  }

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

  void token(HttpExchange exchange) throws Exception {
    Map<String, String> form = new HashMap<>();
    for (String pair : Backend.body(exchange).split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0) {
        form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
      }
    }
    if (!"client_credentials".equals(form.get("grant_type"))) {
      Backend.json(exchange, 400, oauthError("unsupported_grant_type", "only client_credentials"));
    } else if (!CLIENT_ID.equals(form.get("client_id")) || !CLIENT_SECRET.equals(form.get("client_secret"))) {
      Backend.json(exchange, 401, oauthError("invalid_client", "unknown client or wrong secret"));
    } else {
      String token = UUID.randomUUID().toString();
      accessTokens.add(token);
      Backend.json(exchange, 200, new JSONObject().put("access_token", token).put("token_type", "Bearer")
          .put("expires_in", TOKEN_LIFETIME_S).put("scope", form.getOrDefault("scope", "")).toString());
    }
  }

  void register(HttpExchange exchange) throws Exception {
    if (!authorized(exchange)) return;
    JSONObject request = new JSONObject(Backend.body(exchange));
    String deviceId = request.optString("UniqueId", "");
    if (deviceId.isEmpty()) {
      Backend.json(exchange, 200, failure(400, 40001, "UniqueId is required"));
      return;
    }
    byte[] secret = new byte[32];
    random.nextBytes(secret);
    String encoded = Base64.getEncoder().encodeToString(secret);
    devices.put(deviceId, encoded);
    Backend.json(exchange, 200, success(new JSONObject().put("secret", encoded).put("expiry", TOKEN_LIFETIME_S)
        .put("deviceId", deviceId)));
  }

  void authorize(HttpExchange exchange, String base) throws Exception {
    if (!authorized(exchange)) return;
    JSONObject request = new JSONObject(Backend.body(exchange));
    String deviceId = request.optString("deviceId", "");
    String secret = devices.get(deviceId);
    if (secret == null) {
      Backend.json(exchange, 200, failure(403, 40301, "device " + deviceId + " is not registered"));
      return;
    }
    String deviceToken = exchange.getRequestHeaders().getFirst("X-Device-Id");
    if (deviceToken == null || !deviceId.equals(verifiedDeviceId(deviceToken, secret))) {
      Backend.json(exchange, 200, failure(401, 40102, "X-Device-Id is not signed by the device's secret"));
      return;
    }
    String contentId = request.optString("contentId", "");
    String[] asset = CATALOGUE.get(contentId);
    if (asset == null) {
      Backend.json(exchange, 200, failure(404, 40401, "content " + contentId + " is not available"));
      return;
    }
    String drm = request.optString("drm", "none");
    Backend.json(exchange, 200, success(new JSONObject()
        .put("contentId", contentId)
        .put("contentUrl", base + asset[1])
        .put("mediaFormat", asset[0])
        .put("drm", drm)
        .put("licenseUrl", "none".equals(drm) ? "" : base + "/drm/license")
        .put("streamId", UUID.randomUUID().toString())
        .put("heartbeatFlag", false)
        .put("pgmBlackout", false)));
  }

  /** Checks the platform access token and the user token; answers 401 when either is missing or unknown. */
  private boolean authorized(HttpExchange exchange) throws Exception {
    String bearer = exchange.getRequestHeaders().getFirst("Authorization");
    String user = exchange.getRequestHeaders().getFirst("X-Authorization");
    if (bearer == null || !bearer.startsWith("Bearer ") || !accessTokens.contains(bearer.substring(7))) {
      Backend.json(exchange, 401, failure(401, 40100, "platform access token missing or unknown"));
      return false;
    }
    if (user == null || user.isEmpty() || !X_CLIENT_ID.equals(exchange.getRequestHeaders().getFirst("X-Client-Id"))) {
      Backend.json(exchange, 401, failure(401, 40101, "user token or X-Client-Id missing"));
      return false;
    }
    return true;
  }

  /** The deviceId claim of an HS256 JWS whose signature and expiry check out against the secret, else null. */
  static String verifiedDeviceId(String jws, String secret) throws Exception {
    String[] parts = jws.split("\\.");
    if (parts.length != 3) return null;
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec(Base64.getDecoder().decode(secret), "HmacSHA256"));
    byte[] expected = mac.doFinal((parts[0] + "." + parts[1]).getBytes(StandardCharsets.UTF_8));
    if (!MessageDigest.isEqual(expected, Base64.getUrlDecoder().decode(parts[2]))) return null;
    JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
    if (claims.optLong("exp", 0) < claims.optLong("iat", Long.MAX_VALUE)) return null;
    return claims.optString("deviceId", null);
  }

  static String success(JSONObject data) throws Exception {
    return new JSONObject().put("header", header(0, "OK", new JSONArray())).put("data", data).toString();
  }

  static String failure(int code, int errorCode, String description) throws Exception {
    JSONArray errors = new JSONArray().put(new JSONObject().put("code", errorCode).put("description", description));
    return new JSONObject().put("header", header(code, description, errors)).toString();
  }

  static JSONObject header(int code, String message, JSONArray errors) throws Exception {
    return new JSONObject().put("source", "platform-stand-in").put("code", code).put("message", message)
        .put("system_time", System.currentTimeMillis()).put("errors", errors);
  }

  static String oauthError(String error, String description) throws Exception {
    return new JSONObject().put("error", error).put("error_description", description).toString();
  }
}
