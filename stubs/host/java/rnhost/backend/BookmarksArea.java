// Host stand-in (test class path): the platform backend's bookmarks endpoints, on the loopback Backend, with the
// paths and payloads of com.ixletor.vstb7.bookmarks.internal.BookmarksServiceImpl and the bookmarks model's JSON
// adapters. Base URL: ${backend}/platform (the bookmark service endpoint). State: each user's bookmarks in memory.
//   PUT    /platform/user/bookmark/create                        body BookmarksPutRecord {itemId, offset, seasonId,
//          episodeId, musicId, mode, snum, epnum, cty} -> no data; stamps "ut" (update time, ms)
//   GET    /platform/user/bookmark/lookup/{itemId}               -> data BookmarksRecord {itemId, offset, ut, ...}
//   GET    /platform/user/bookmark/list?pageNumber&pageSize&order=asc|desc&sort=ut -> data [BookmarksRecord]
//   GET    /platform/user/bookmark/count                         -> data {count}
//   GET    /platform/user/bookmark/series/{itemId}/episodes?...  -> the series' episode bookmarks, as list
//   DELETE /platform/user/bookmark/delete/{itemId}               -> no data (the item and its episodes)
//   DELETE /platform/user/bookmark/series/{itemId}/episode/{episodeId} -> no data
// A bookmark put in mode "episode" with an episodeId is kept per episode under its series' itemId. An unknown item
// answers a failure header (code 404, error 40401); a sort other than "ut" a failure (400, 40001).
package rnhost.backend;

import com.sun.net.httpserver.HttpExchange;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONArray;
import org.json.JSONObject;

public final class BookmarksArea implements Backend.Area {
  static final String BASE = "/platform/user/bookmark/";

  /** user token -> key (itemId, or itemId#episodeId) -> BookmarksRecord JSON. */
  final Map<String, Map<String, JSONObject>> bookmarks = new ConcurrentHashMap<>();
  private long lastUpdate;

  @Override
  public void install(Backend backend) {
    backend.handle(BASE, PlatformReply.endpoint(this::serve));
  }

  synchronized void serve(HttpExchange exchange) throws Exception {
    String user = PlatformReply.user(exchange);
    if (user == null) return;
    Map<String, JSONObject> mine = bookmarks.computeIfAbsent(user, u -> new LinkedHashMap<>());
    String method = exchange.getRequestMethod();
    String[] path = exchange.getRequestURI().getPath().substring(BASE.length()).split("/");
    Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
    if (method.equals("PUT") && path[0].equals("create")) {
      put(exchange, mine, new JSONObject(Backend.body(exchange)));
    } else if (method.equals("GET") && path[0].equals("lookup") && path.length == 2) {
      JSONObject record = mine.get(path[1]);
      if (record == null) {
        record = mine.values().stream().filter(r -> r.optString("itemId").equals(path[1]))
            .max(Comparator.comparingLong(r -> r.optLong("ut"))).orElse(null);
      }
      if (record == null) notFound(exchange, path[1]);
      else PlatformReply.success(exchange, record);
    } else if (method.equals("GET") && path[0].equals("list")) {
      page(exchange, new ArrayList<>(mine.values()), query);
    } else if (method.equals("GET") && path[0].equals("count")) {
      PlatformReply.success(exchange, new JSONObject().put("count", mine.size()));
    } else if (method.equals("GET") && path[0].equals("series") && path.length == 3 && path[2].equals("episodes")) {
      List<JSONObject> episodes = new ArrayList<>();
      mine.forEach((key, record) -> { if (key.startsWith(path[1] + "#")) episodes.add(record); });
      page(exchange, episodes, query);
    } else if (method.equals("DELETE") && path[0].equals("delete") && path.length == 2) {
      boolean removed = mine.remove(path[1]) != null;
      removed |= mine.keySet().removeIf(key -> key.startsWith(path[1] + "#"));
      if (removed) PlatformReply.success(exchange, null);
      else notFound(exchange, path[1]);
    } else if (method.equals("DELETE") && path[0].equals("series") && path.length == 4 && path[2].equals("episode")) {
      if (mine.remove(path[1] + "#" + path[3]) != null) PlatformReply.success(exchange, null);
      else notFound(exchange, path[1] + " episode " + path[3]);
    } else {
      Backend.send(exchange, 404, "text/plain", "no bookmarks endpoint " + method + " " + exchange.getRequestURI());
    }
  }

  private void put(HttpExchange exchange, Map<String, JSONObject> mine, JSONObject request) throws Exception {
    String itemId = request.optString("itemId", "");
    if (itemId.isEmpty()) {
      PlatformReply.failure(exchange, 400, 40002, "itemId is required");
      return;
    }
    lastUpdate = Math.max(System.currentTimeMillis(), lastUpdate + 1);
    JSONObject record = new JSONObject().put("itemId", itemId).put("offset", request.optLong("offset", -1))
        .put("ut", lastUpdate);
    for (String key : new String[] {"seasonId", "episodeId", "musicId", "snum", "epnum", "cty"}) {
      if (!request.isNull(key)) record.put(key, request.get(key));
    }
    boolean episode = "episode".equals(request.optString("mode")) && !request.isNull("episodeId");
    mine.put(episode ? itemId + "#" + request.getString("episodeId") : itemId, record);
    PlatformReply.success(exchange, null);
  }

  private void page(HttpExchange exchange, List<JSONObject> records, Map<String, String> query) throws Exception {
    if (!query.getOrDefault("sort", "ut").equals("ut")) {
      PlatformReply.failure(exchange, 400, 40001, "unknown sort " + query.get("sort"));
      return;
    }
    Comparator<JSONObject> byTime = Comparator.comparingLong(r -> r.optLong("ut"));
    records.sort(query.getOrDefault("order", "desc").equals("asc") ? byTime : byTime.reversed());
    int size = Integer.parseInt(query.getOrDefault("pageSize", "10"));
    int from = (Integer.parseInt(query.getOrDefault("pageNumber", "1")) - 1) * size;
    JSONArray data = new JSONArray();
    for (int i = Math.max(0, from); i < Math.min(records.size(), from + size); i++) data.put(records.get(i));
    PlatformReply.success(exchange, data);
  }

  private static void notFound(HttpExchange exchange, String what) throws Exception {
    PlatformReply.failure(exchange, 404, 40401, "no bookmark for " + what);
  }

  static Map<String, String> query(String raw) {
    Map<String, String> query = new HashMap<>();
    if (raw == null) return query;
    for (String pair : raw.split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0) {
        query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
      }
    }
    return query;
  }
}
