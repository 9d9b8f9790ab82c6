/*
 * Supplies the trace text logged when clearing sprites but keeping disk copies.
 */
package com.ixletor.vstb7.player.internal.preview

internal object RemoveMemorySpritesMessage : () -> String {
  override fun invoke() = "Removing sprites only from memory but not disk"
}
