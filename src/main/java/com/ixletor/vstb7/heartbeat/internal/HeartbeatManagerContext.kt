package com.ixletor.vstb7.heartbeat.internal

import com.ixletor.vstb7.heartbeat.model.HeartbeatConfiguration
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.platform.PlatformAuthorizer

/**
 * Context used by the HeartbeatManager to perform heartbeat requests.
 *
 * @property heartbeatConfiguration the [HeartbeatConfiguration] for the initialization.
 * @property platformAuthorizer the [PlatformAuthorizer] that generates the required headers.
 * @property deviceId the device ID.
 * @property contentId the content ID.
 * @property primaryContentId the primary content ID.
 * @property catalogType the catalog type.
 * @property headers the headers to be applied to the HeartbeatClient.
 * @property logger the [Logger] to be used for logging.
 *
 * @suppress this is an internal class
 */
internal data class HeartbeatManagerContext(
    val heartbeatConfiguration: HeartbeatConfiguration,
    val platformAuthorizer: PlatformAuthorizer,
    val deviceId: String,
    val contentId: String,
    val primaryContentId: String? = null,
    val catalogType: String? = null,
    val headers: Map<String, String>? = null,
    val logger: Logger = defaultLogger
)
