/*
 * Supplies the fixed trace message logged when adding downloadable contents.
 */
package com.ixletor.vstb7.player.internal

internal object DownloadConfigLogMessage : () -> String {
    override fun invoke(): String {
        return "Download configuration while adding contents"
    }
}
