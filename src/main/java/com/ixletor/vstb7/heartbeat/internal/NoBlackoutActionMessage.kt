/*
 * Lazily supplies a fixed message for heartbeat responses lacking a blackout action.
 */
package com.ixletor.vstb7.heartbeat.internal

private object NoBlackoutActionMessage : () -> String {
    override fun invoke(): String = "Got heartbeat response with no blackout action."
}
