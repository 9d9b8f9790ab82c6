// Host stand-in (test class path): the platform backend's analytics endpoints, on the loopback Backend, with the
// payloads of the analytics SDK (com.ixletor.vstb7.analytics): the custom-events configuration that
// ApplicationSession fetches from the configEndPoint given to QPNxgAnalytics.initWithConfig (CustomEventHandler,
// DataOnlyResponse), and the analytics throttler service given to initializeAnalyticsThrottling
// (AnalyticsThrottlerServiceRequest / AnalyticsThrottlerServiceResponse). State in memory: the blacklisted custom
// events, the playback-monitoring thresholds, and the throttler requests per device.
//   GET  /analytics/custom-events  -> {"data":{"black_listed_custom_events":[...]}}
//   POST /analytics/throttler      (platform bearer token and user token) body {deviceId, deviceName, ..., custom}
//        -> data {"qoe":{"enable":true,"threshold":{"vod":<s>,"live":<s>}}}; without deviceId a failure header
//        (code 400, error 40004)
package rnhost.backend;

import com.sun.net.httpserver.HttpExchange;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONArray;
import org.json.JSONObject;

public final class AnalyticsArea implements Backend.Area {
  static final String CUSTOM_EVENTS = "/analytics/custom-events";
  static final String THROTTLER = "/analytics/throttler";

  /** Custom events the analytics SDK must not report. */
  final List<String> blacklistedEvents = new CopyOnWriteArrayList<>(List.of("debug_trace"));
  /** Playback-monitoring thresholds in seconds, VOD and live. */
  final int vodThresholdSec = 30;
  final int liveThresholdSec = 60;
  /** deviceId -> throttler requests received, in order. */
  final Map<String, List<JSONObject>> throttlerRequests = new ConcurrentHashMap<>();

  @Override
  public void install(Backend backend) {
    backend.handle(CUSTOM_EVENTS, PlatformReply.endpoint(this::customEvents));
    backend.handle(THROTTLER, PlatformReply.endpoint(this::throttler));
  }

  void customEvents(HttpExchange exchange) throws Exception {
    if (!exchange.getRequestMethod().equals("GET")) {
      Backend.send(exchange, 405, "text/plain", "the configuration is GET");
      return;
    }
    JSONObject filter = new JSONObject().put("black_listed_custom_events", new JSONArray(blacklistedEvents));
    Backend.json(exchange, 200, new JSONObject().put("data", filter).toString());
  }

  void throttler(HttpExchange exchange) throws Exception {
    if (PlatformReply.user(exchange) == null) return;
    if (!exchange.getRequestMethod().equals("POST")) {
      Backend.send(exchange, 405, "text/plain", "throttler requests are POST");
      return;
    }
    JSONObject request = new JSONObject(Backend.body(exchange));
    String deviceId = request.optString("deviceId");
    if (deviceId.isEmpty()) {
      PlatformReply.failure(exchange, 400, 40004, "deviceId is required");
      return;
    }
    throttlerRequests.computeIfAbsent(deviceId, d -> new CopyOnWriteArrayList<>()).add(request);
    JSONObject threshold = new JSONObject().put("vod", vodThresholdSec).put("live", liveThresholdSec);
    PlatformReply.success(exchange, new JSONObject().put("qoe", new JSONObject().put("enable", true).put("threshold", threshold)));
  }
}
