package com.ixletor.vstb7.player.audio.browser.internal

import com.ixletor.vstb7.error.Error

/**
 * The message to display whenever an error occurs in getting key response
 * @param error - [Error]
 */
internal class KeyResponseErrorLogMessage(private val error: Error) : Function0<String> {
    /**
     * Text is built only when invoke runs, not at construction.
     */
    override fun invoke(): String {
        return "error occurred in getting key response $error"
    }
}
