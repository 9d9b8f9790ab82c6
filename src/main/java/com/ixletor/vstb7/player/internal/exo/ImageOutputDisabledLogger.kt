package com.ixletor.vstb7.player.internal.exo

/**
 * Logs that image output rendering is disabled.
 */
internal fun logRenderingDisabled(adapter: ExoPlayerAdapter) {
    // Only logs at trace level; no rendering state changes here.
    adapter.adapterLogger.trace { "Image output rendering is disabled" }
}
