/*
 * Deletes this service's stream record for the device id in the manager's context.
 */
package com.ixletor.vstb7.heartbeat.internal

import com.ixletor.vstb7.heartbeat.StreamConcurrencyService

internal suspend fun StreamConcurrencyService.DeleteStreamRecordCoroutine(impl: HeartbeatManagerImpl) =
    deleteStream(impl.context.deviceId)
