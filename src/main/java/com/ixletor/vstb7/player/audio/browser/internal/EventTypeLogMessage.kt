/*
 * Lazily formats an integer event type as a log line.
 */
package com.ixletor.vstb7.player.audio.browser.internal

internal class EventTypeLogMessage(private val eventType: Int) : Function0<String> {

    override fun invoke(): String = "Event Type: $eventType"
}
