// Shared by the tests: runs lines of calls through the example host's own code (example.ExampleHost.run) and
// returns the lines it prints (call, resolve, reject, event, view-event, ...). Use it from a Robolectric test.
package com.ixletor;

import com.facebook.react.ReactPackage;
import example.ExampleHost;
import java.util.ArrayList;
import java.util.List;
import rnhost.backend.Backend;

public final class HostCalls {
  private HostCalls() {}

  /** Runs the lines against the project's packages, as the example host does, with a backend of its own. */
  public static List<String> run(String... lines) throws Exception {
    return run(null, List.of(), lines);
  }

  /** Same, on the given backend (null: one of its own) and with extra packages (for a module no package registers). */
  public static List<String> run(Backend backend, List<ReactPackage> extra, String... lines) throws Exception {
    List<String> printed = new ArrayList<>();
    ExampleHost.run(List.of(lines), extra, backend, line -> {
      System.out.println(line);
      printed.add(line);
    });
    return printed;
  }
}
