/*
 * Supplies the trace text logged before clearing cached sprites, disk included.
 */
package com.ixletor.vstb7.player.internal.preview

internal object RemoveAllSpritesMessage : () -> String {
  override fun invoke() = "Removing all sprites from the cache"
}
