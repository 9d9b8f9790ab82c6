/*
 * Logcat wrapper that adds an RNV prefix to tags and an optional thread-name prefix to messages.
 * configure() sets a shared minimum level, WARN by default, that debug, warn, error and stack
 * traces must meet, while wtf always logs.
 */
package reactnative

import android.util.Log

object Logger2 {

  private var logLevel = Log.WARN
  private var includeThreadName = true

  @JvmStatic
  fun debug(tag: String, msg: String){
    // Compares Android priorities (VERBOSE 2 up to ERROR 6), so with the default WARN this branch
    // is skipped.
    if(logLevel <= Log.DEBUG) {
      Log.d(prefixTag(tag), withThreadName(msg))
    }
  }

  @JvmStatic
  fun error(tag: String, msg: String){
    if(logLevel <= Log.ERROR) {
      Log.e(prefixTag(tag), withThreadName(msg))
    }
  }

  private fun withThreadName(s: String) = if (includeThreadName) "[${Thread.currentThread().name}] $s" else s

  private fun prefixTag(s: String) = "RNV$s"

  @JvmStatic
  fun logStackTrace() {
    if(logLevel <= Log.VERBOSE) {
      Exception().printStackTrace()
    }
  }

  @JvmStatic
  fun configure(logLevel: Int, includeThreadName: Boolean) {
    this.logLevel = logLevel
    this.includeThreadName = includeThreadName
  }

  @JvmStatic
  fun warn(tag: String, msg: String){
    if(logLevel <= Log.WARN) {
      Log.w(prefixTag(tag), withThreadName(msg))
    }
  }

  @JvmStatic
  fun wtf(tag: String, msg: String){
    Log.wtf(prefixTag(tag), "--------------->${withThreadName(msg)}")
    logStackTrace()
  }
}
