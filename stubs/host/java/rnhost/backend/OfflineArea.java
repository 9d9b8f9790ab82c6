// Host stand-in (test class path): the backend area for offline downloads. GET /slow/<path> serves the same file as
// /static/<path> (byte ranges included, so a resumed download continues where it stopped), but trickled at about
// 16 KB a second, so that a download of a small clip lasts long enough to report progress, be paused and resumed.
// The clips in examples/media/offline were made with ffmpeg, e.g.:
//   ffmpeg -f lavfi -i testsrc=size=160x120:rate=15 -f lavfi -i sine=frequency=440:sample_rate=22050 -t 4 \
//     -c:v libx264 -b:v 200k -c:a aac -b:a 32k -movflags +faststart clip-a.mp4
package rnhost.backend;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class OfflineArea implements Backend.Area {
  private static final int CHUNK = 4096;
  private static final long PAUSE_MS = 250;

  @Override
  public void install(Backend backend) {
    backend.handle("/slow/", exchange -> trickle(backend, exchange));
  }

  private static void trickle(Backend backend, HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath().substring("/slow/".length());
    HttpURLConnection source = (HttpURLConnection) new URL(backend.url() + "/static/" + path).openConnection();
    source.setRequestMethod(exchange.getRequestMethod());
    String range = exchange.getRequestHeaders().getFirst("Range");
    if (range != null) source.setRequestProperty("Range", range);
    int status = source.getResponseCode();
    for (String header : new String[] {"Content-Type", "Content-Range", "Accept-Ranges"}) {
      String value = source.getHeaderField(header);
      if (value != null) exchange.getResponseHeaders().set(header, value);
    }
    long length = source.getContentLengthLong();
    boolean head = exchange.getRequestMethod().equals("HEAD");
    exchange.sendResponseHeaders(status, head || length <= 0 ? -1 : length);
    if (head || length <= 0) return;
    try (InputStream in = status >= 400 ? source.getErrorStream() : source.getInputStream();
         OutputStream out = exchange.getResponseBody()) {
      byte[] buffer = new byte[CHUNK];
      for (int n; (n = in.read(buffer)) > 0; ) {
        out.write(buffer, 0, n);
        out.flush();
        Thread.sleep(PAUSE_MS);
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }
}
