// Stand-in for the NPAW plugin 7's NpawPluginProvider (not served by the registries here): initialize() makes the
// one NpawPlugin that getInstance() returns until the plugin is destroyed.
package com.npaw;

import android.app.Application;
import com.npaw.core.options.AnalyticsOptions;
import com.npaw.core.util.extensions.Log;
import com.npaw.diagnostics.DiagnosticOptions;

public final class NpawPluginProvider {
  private static NpawPlugin instance;

  private NpawPluginProvider() {}

  public static void initialize(String accountCode, Application application, AnalyticsOptions analyticsOptions,
      Object balancerOptions, DiagnosticOptions diagnosticOptions, Log.Level logLevel) {
    instance = new NpawPlugin(accountCode, analyticsOptions);
  }

  public static NpawPlugin getInstance() {
    return instance;
  }

  static void clear(NpawPlugin plugin) {
    if (instance == plugin) instance = null;
  }
}
