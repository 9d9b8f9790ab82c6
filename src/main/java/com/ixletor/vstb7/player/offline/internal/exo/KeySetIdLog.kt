/*
 * Builds a log line that shows a key set id, rendered as text through toBase64 each time it is
 * invoked.
 */
package com.ixletor.vstb7.player.offline.internal.exo

import com.ixletor.vstb7.util.toBase64

private class KeySetIdLog(private val keySetId: ByteArray) : () -> String {
    override fun invoke() = "keySetID ${keySetId.toBase64()}"
}
