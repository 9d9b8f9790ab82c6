// Host stand-in (test class path): the platform backend's replacement, a small HTTP server on this machine's loopback
// (127.0.0.1, a free port) on the JDK's com.sun.net.httpserver, with in-memory state. The example host starts one
// and hands its base URL to call files as ${backend}; tests start one with Backend.start(...).
//
// Areas: each area of the backend (platform auth, bookmarks, heartbeat, ...) is one class in this package that
// implements Backend.Area and has a no-argument constructor; start() finds and installs every such class, so an
// area registers its endpoints (backend.handle("/path", handler)) in its own file and touches nothing else. An
// area keeps its state in its own fields, for the life of the server.
//
// Static files (media for runs and tests): GET /static/<path> serves <staticDir>/<path>, with single byte ranges.
package rnhost.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public final class Backend {
  /** One area of the backend: registers its endpoints on the server. */
  public interface Area {
    void install(Backend backend);
  }

  private static final Map<String, String> TYPES = Map.of("mp4", "video/mp4", "m4s", "video/iso.segment",
      "mpd", "application/dash+xml", "m3u8", "application/vnd.apple.mpegurl", "vtt", "text/vtt",
      "json", "application/json", "png", "image/png", "jpg", "image/jpeg", "aac", "audio/aac", "mp3", "audio/mpeg");

  private final HttpServer server;
  private final Path staticDir;
  /** "METHOD /path?query" of every request, in order. */
  public final List<String> requests = new CopyOnWriteArrayList<>();

  private Backend(Path staticDir) throws IOException {
    this.staticDir = staticDir == null ? null : staticDir.toAbsolutePath().normalize();
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.setExecutor(Executors.newCachedThreadPool());
    handle("/static/", this::serveFile);
  }

  /** Starts a server with every Area of this package installed; staticDir may be null. */
  public static Backend start(Path staticDir) throws Exception {
    Backend backend = new Backend(staticDir);
    String[] files = new File(Backend.class.getResource("Backend.class").toURI()).getParentFile().list();
    if (files != null) {
      Arrays.sort(files);
      for (String file : files) {
        if (!file.endsWith(".class") || file.contains("$")) continue;
        Class<?> c = Class.forName("rnhost.backend." + file.substring(0, file.length() - 6));
        if (Area.class.isAssignableFrom(c) && !c.isInterface()) {
          ((Area) c.getDeclaredConstructor().newInstance()).install(backend);
        }
      }
    }
    backend.server.start();
    return backend;
  }

  public void stop() {
    server.stop(0);
  }

  /** Base URL, e.g. http://127.0.0.1:41234 (no trailing slash). */
  public String url() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  /** Registers a handler for a path prefix; requests are logged, and a handler's exception answers 500. */
  public void handle(String path, HttpHandler handler) {
    server.createContext(path, exchange -> {
      requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
      try {
        handler.handle(exchange);
      } catch (Exception e) {
        send(exchange, 500, "text/plain", String.valueOf(e));
      } finally {
        exchange.close();
      }
    });
  }

  public static String body(HttpExchange exchange) throws IOException {
    return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
  }

  public static void json(HttpExchange exchange, int status, String json) throws IOException {
    send(exchange, status, "application/json", json);
  }

  public static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", contentType);
    exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  private void serveFile(HttpExchange exchange) throws IOException {
    String name = exchange.getRequestURI().getPath().substring("/static/".length());
    Path file = staticDir == null ? null : staticDir.resolve(name).normalize();
    if (file == null || !file.startsWith(staticDir) || !Files.isRegularFile(file)) {
      send(exchange, 404, "text/plain", "not found: " + name);
      return;
    }
    byte[] data = Files.readAllBytes(file);
    int from = 0, to = data.length - 1, status = 200;
    String range = exchange.getRequestHeaders().getFirst("Range");
    if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
      String[] ends = range.substring(6).split("-", -1);
      from = ends[0].isEmpty() ? Math.max(0, data.length - Integer.parseInt(ends[1])) : Integer.parseInt(ends[0]);
      if (!ends[0].isEmpty() && !ends[1].isEmpty()) to = Math.min(to, Integer.parseInt(ends[1]));
      if (from > to) {
        exchange.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
        send(exchange, 416, "text/plain", "");
        return;
      }
      status = 206;
      exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
    }
    String ext = name.substring(name.lastIndexOf('.') + 1);
    exchange.getResponseHeaders().set("Content-Type", TYPES.getOrDefault(ext, "application/octet-stream"));
    exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
    boolean head = exchange.getRequestMethod().equals("HEAD");
    exchange.sendResponseHeaders(status, head || to < from ? -1 : to - from + 1);
    try (OutputStream out = exchange.getResponseBody()) {
      if (!head) out.write(data, from, to - from + 1);
    }
  }
}
