/*
 * Inserts a stream record in the preload step, then logs that it did so.
 */
package com.ixletor.vstb7.heartbeat.internal

internal suspend fun HeartbeatManagerImpl.PreloadStepCoroutine() {
    // Without a service, this returns before inserting or logging.
    val service = streamConcurrencyService ?: return
    insertStreamRecord(service)
    context.logger.trace { "Inserting stream record in preload step" }
}
