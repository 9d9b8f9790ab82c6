package com.ixletor.vstb7.player.audio.browser.internal

import java.util.ConcurrentModificationException

/**
 * The purpose of this function is to log the stack trace of an exception that occurred whilst removing a listener
 */
internal class ListenerRemovalFailureMessage(
    private val e: ConcurrentModificationException
) : Function0<String> {

    /**
     * The text, including the stack trace, is built only when invoke is called.
     */
    override fun invoke(): String {
        return "Exception in removing the listener${e.stackTraceToString()}"
    }
}
