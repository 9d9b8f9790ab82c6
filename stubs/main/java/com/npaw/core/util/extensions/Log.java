// Stand-in for the NPAW plugin 7's Log (not served by the registries here): its log levels.
package com.npaw.core.util.extensions;

public final class Log {
  private Log() {}

  public enum Level { SILENT, ERROR, WARNING, NOTICE, DEBUG, VERBOSE }
}
