/*
 * Supplies the fixed log text for errors caught in thumbnail coroutines.
 */
package com.ixletor.vstb7.player.internal.preview

internal object ErrorLogMessage : () -> String {
  override fun invoke() = "Error occurred in getting thumbnail"
}
