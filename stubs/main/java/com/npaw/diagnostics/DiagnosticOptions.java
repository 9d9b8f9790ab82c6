// Stand-in for the NPAW plugin 7's DiagnosticOptions (not served by the registries here): kept as given.
package com.npaw.diagnostics;

public class DiagnosticOptions {
  public final boolean enabled;
  public final boolean reportOnCrash;
  public final boolean reportOnError;
  public final long reportTriggerTimeoutMs;

  public DiagnosticOptions(boolean enabled, boolean reportOnCrash, boolean reportOnError, long reportTriggerTimeoutMs) {
    this.enabled = enabled;
    this.reportOnCrash = reportOnCrash;
    this.reportOnError = reportOnError;
    this.reportTriggerTimeoutMs = reportTriggerTimeoutMs;
  }
}
