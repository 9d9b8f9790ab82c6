// Host stand-in (test class path): the Pritenix analytics collector, on the loopback Backend, with the payloads of
// the SDK's copy (adapter, app.pritenix): its configuration URL is ${backend}/pritenix. State in memory: the events
// posted to it, in order.
//   GET  /pritenix/beacon/v2/config?configuration_id=<id>  -> ConfigDto {datapoints {events [{name, media_types}],
//        metadata, flux_data}, customer_code, connector_list, configuration_id, endpoints {event_ingest, server_ts,
//        sampling, ip_api}, milestones and qualified-view seconds, heartbeat_interval_ms, om_enabled}; without a
//        configuration id, 400
//   POST /pritenix/events  body [EventDto, ...] -> 204, the events kept
//   GET  /pritenix/events  -> the events kept, as a JSON array
package rnhost.backend;

import com.sun.net.httpserver.HttpExchange;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONArray;
import org.json.JSONObject;

public final class PritenixArea implements Backend.Area {
  static final String CONFIG = "/pritenix/beacon/v2/config";
  static final String EVENTS = "/pritenix/events";

  /** The events that the configuration lets the SDK send: its own, and the app's and player's custom events. */
  static final List<String> EVENT_NAMES = List.of("PritenixLoaded", "PlayerReady", "MediaRequest", "MediaLoaded",
      "PlaybackStart", "Playing", "Pause", "Resume", "BufferStart", "BufferEnd", "StallStarted", "StallEnded",
      "SeekEnd", "PlaybackCompleted", "Stop", "Error", "Heartbeat", "Milestone", "QualifiedView", "app_start",
      "app_error", "login", "playback_request", "playback_stopped");
  static final int HEARTBEAT_INTERVAL_MS = 1000;

  final List<JSONObject> events = new CopyOnWriteArrayList<>();
  private Backend backend;

  @Override
  public void install(Backend backend) {
    this.backend = backend;
    backend.handle(CONFIG, PlatformReply.endpoint(this::config));
    backend.handle(EVENTS, PlatformReply.endpoint(this::events));
  }

  void config(HttpExchange exchange) throws Exception {
    String id = BookmarksArea.query(exchange.getRequestURI().getRawQuery()).get("configuration_id");
    if (id == null || id.isEmpty()) {
      Backend.send(exchange, 400, "text/plain", "configuration_id is required");
      return;
    }
    JSONArray allowed = new JSONArray();
    for (String name : EVENT_NAMES) {
      allowed.put(new JSONObject().put("name", name).put("media_types", new JSONArray().put("na")));
    }
    JSONObject datapoints = new JSONObject().put("events", allowed).put("metadata", new JSONArray())
        .put("flux_data", new JSONArray());
    JSONObject endpoints = new JSONObject().put("event_ingest", backend.url() + EVENTS).put("server_ts", JSONObject.NULL)
        .put("sampling", JSONObject.NULL).put("ip_api", JSONObject.NULL);
    Backend.json(exchange, 200, new JSONObject().put("datapoints", datapoints).put("customer_code", "example")
        .put("connector_list", "loopback").put("configuration_id", id).put("endpoints", endpoints)
        .put("content_milestone_percent", new JSONArray(List.of(25, 50, 75, 100)))
        .put("ad_milestone_percent", new JSONArray(List.of(25, 50, 75, 100)))
        .put("content_qv_sec", new JSONArray(List.of(1, 5))).put("ad_qv_sec", new JSONArray(List.of(5)))
        .put("heartbeat_interval_ms", HEARTBEAT_INTERVAL_MS).put("om_enabled", false).toString());
  }

  void events(HttpExchange exchange) throws Exception {
    if (exchange.getRequestMethod().equals("GET")) {
      Backend.json(exchange, 200, new JSONArray(events).toString());
      return;
    }
    if (!exchange.getRequestMethod().equals("POST")) {
      Backend.send(exchange, 405, "text/plain", "events are POST");
      return;
    }
    JSONArray posted = new JSONArray(Backend.body(exchange));
    for (int i = 0; i < posted.length(); i++) events.add(posted.getJSONObject(i));
    Backend.send(exchange, 204, "text/plain", "");
  }
}
