package com.ixletor.vstb7.player.audio.browser.internal

import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat

// Forwards the result value stored under the action's name to the callback.
internal class SendCustomActionCallback(private val resultCallback: (Any) -> Unit): MediaBrowserCompat.CustomActionCallback() {
    override fun onResult(action: String, extras: Bundle?, resultData: Bundle?) {
        // The action name doubles as the result key.
        val result = resultData?.get(action)
        // Skipped entirely when resultData or that key is absent.
        result?.let(resultCallback)
    }
}
