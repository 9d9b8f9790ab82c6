/*
 * Lazily formats any event, even null, as a log line.
 */
package com.ixletor.vstb7.player.audio.browser.internal

internal class EventLogMessage(private val event: Any?) : Function0<String> {

    override fun invoke(): String = "Event: $event"
}
