// Host stand-in (test class path): the download targets of the network speed test (SpeedAnalyser), served on loopback.
// GET /speedtest/<bytes>.bin generates a file of that many bytes at run time and sends it at a paced rate, by default
// 1,000,000 bytes a second (8 Mbit/s; ?bps=<bytes per second> sets another), as a network link would: at loopback
// speed a download ends before the speed tester's 100 ms minimum and is not counted. A name that is not a size
// answers 404.
package rnhost.backend;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.io.OutputStream;

public final class SpeedTestFiles implements Backend.Area {
  private static final int CHUNK = 16 * 1024;

  @Override
  public void install(Backend backend) {
    backend.handle("/speedtest/", SpeedTestFiles::serve);
  }

  private static void serve(HttpExchange exchange) throws IOException {
    String name = exchange.getRequestURI().getPath().substring("/speedtest/".length());
    long size;
    try {
      size = Long.parseLong(name.endsWith(".bin") ? name.substring(0, name.length() - 4) : name);
    } catch (NumberFormatException e) {
      Backend.send(exchange, 404, "text/plain", "not found: " + name);
      return;
    }
    String query = exchange.getRequestURI().getQuery();
    long rate = query != null && query.startsWith("bps=") ? Long.parseLong(query.substring(4)) : 1_000_000L;
    exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
    exchange.sendResponseHeaders(200, size);
    byte[] chunk = new byte[CHUNK];
    long start = System.nanoTime();
    try (OutputStream out = exchange.getResponseBody()) {
      for (long sent = 0; sent < size; ) {
        int n = (int) Math.min(CHUNK, size - sent);
        for (int i = 0; i < n; i++) chunk[i] = (byte) (sent + i);
        out.write(chunk, 0, n);
        out.flush();
        sent += n;
        long due = start + sent * 1_000_000_000L / rate;
        long wait = due - System.nanoTime();
        if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }
}
