// Shared by the tests: runs lines of calls through the example host's own code (example.ExampleHost.run) and
// returns the lines it prints (call, resolve, reject, event, view-event, ...). Use it from a Robolectric test.
package com.ixletor;

import com.facebook.react.ReactPackage;
import example.ExampleHost;
import java.util.ArrayList;
import java.util.List;

public final class HostCalls {
  private HostCalls() {}

  /** Runs the lines against the project's packages, as the example host does. */
  public static List<String> run(String... lines) throws Exception {
    return run(List.of(), lines);
  }

  /** Same, with extra packages beside the project's (for a module that no package registers). */
  public static List<String> run(List<ReactPackage> extra, String... lines) throws Exception {
    List<String> printed = new ArrayList<>();
    ExampleHost.run(List.of(lines), extra, line -> {
      System.out.println(line);
      printed.add(line);
    });
    return printed;
  }
}
