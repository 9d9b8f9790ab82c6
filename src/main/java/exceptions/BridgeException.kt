/*
 * An open runtime exception with a required message, an optional cause and an empty companion.
 */
package exceptions

open class BridgeException(message: String, cause: Throwable?) : RuntimeException(message, cause) {
  companion object
}
