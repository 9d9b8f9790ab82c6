package com.ixletor.vstb7.heartbeat

import com.ixletor.vstb7.heartbeat.internal.HeartbeatManagerContext
import com.ixletor.vstb7.heartbeat.internal.HeartbeatManagerImpl
import com.ixletor.vstb7.heartbeat.internal.HeartbeatServiceImpl
import com.ixletor.vstb7.heartbeat.internal.StreamConcurrencyServiceImpl
import com.ixletor.vstb7.heartbeat.internal.defaultHeartbeatHttpClient
import com.ixletor.vstb7.heartbeat.internal.defaultLogger
import com.ixletor.vstb7.heartbeat.internal.live.model.InternalProgramInfo
import com.ixletor.vstb7.heartbeat.internal.live.model.Live360DegreeStreamData
import com.ixletor.vstb7.heartbeat.internal.live.model.LiveStreamData
import com.ixletor.vstb7.heartbeat.model.HeartbeatConfiguration
import com.ixletor.vstb7.heartbeat.model.OverflowMode
import com.ixletor.vstb7.http.HttpClient
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.platform.PlatformAuthorizer
import com.ixletor.vstb7.player.ComposablePlayer

class HeartbeatFactory {

    /// The factory class to make consuming this library easier.  As a rule of thumb, you should use these
    /// functions to construct the various heartbeat services.
    ///

    companion object {

        /**
         * Create a StreamConcurrencyService instance with given parameters.
         * @param streamConcurrencyEndPointURL      The stream concurrency end point url
         * @param platformAuthorizer                The vstb 7 powered platfrom authorizer instance
         * @param httpClient                        Not used by the created service
         * @param logger                            Optional custom logger instance of vstb 7
         */
        @Deprecated("Use createStreamConcurrencyService without httpClient")
        @JvmStatic
        fun createStreamConcurrencyService(
            streamConcurrencyEndPointURL: String,
            platformAuthorizer: PlatformAuthorizer,
            httpClient: HttpClient = defaultHeartbeatHttpClient,
            logger: Logger = defaultLogger
        ): StreamConcurrencyService {
            // The httpClient argument is accepted only for source compatibility and dropped here.
            // The result is built exactly as by the overload without httpClient, so a custom
            // client never changes how requests are sent.
            return StreamConcurrencyServiceImpl(
                streamConcurrencyEndPointURL,
                platformAuthorizer,
                logger
            )
        }

        /**
         * Create a StreamConcurrencyService instance with given parameters.
         * @param streamConcurrencyEndPointURL      The stream concurrency end point url
         * @param platformAuthorizer                The vstb 7 powered platfrom authorizer instance
         * @param logger                            Optional custom logger instance of vstb 7
         */
        @JvmStatic
        fun createStreamConcurrencyService(
            streamConcurrencyEndPointURL: String,
            platformAuthorizer: PlatformAuthorizer,
            logger: Logger = defaultLogger,
        ): StreamConcurrencyService {
            // A third positional argument of type Logger selects this overload, while one of type
            // HttpClient selects the deprecated one. Both build the same service.
            return StreamConcurrencyServiceImpl(
                streamConcurrencyEndPointURL,
                platformAuthorizer,
                logger
            )
        }

        /**
         * Create a instance of HeartbeatManager with optional stream concurrency support.
         *
         * @param heartbeatToken                    The initial heartbeat token needs to be set
         * @param heartbeatConfiguration            The heartbeat configuration required for management
         * @param platformAuthorizer                The vstb 7 powered platfrom authorizer instance
         * @param player                            The vstb 7 player which manages the stream on behalf of heartbeat
         * @param contentId                         The content id in combination of catalog type will be require for stream concurrency handling
         * @param primaryContentId                  The optional parent content id of first priority
         * @param overflowMode                      The overflow mode for how to handle overflow
         * @param logger                            Optional custom logger instance of vstb 7
         */
        @JvmStatic
        fun createHeartbeatManager(
            contentId: String,
            deviceId: String,
            heartbeatToken: String,
            heartbeatConfiguration: HeartbeatConfiguration,
            platformAuthorizer: PlatformAuthorizer,
            player: ComposablePlayer,
            liveStartTime: String? = null,
            liveEndTime: String? = null,
            programStartTime: String? = null,
            programEndTime: String? = null,
            liveEventType: String?= null,
            overflowMode: OverflowMode? = null,
            headers: Map<String, String>? = null,
            logger: Logger = defaultLogger,
            catalogType: String?=null,
            primaryContentId: String?=null,
            live360StartTime: String? = null,
            live360EndTime: String? = null):
                HeartbeatManager {
            // Each time string is paired with a null second member, so only the caller-given
            // strings are set at creation, and a null time stays null. The optional values
            // (headers, overflowMode, catalogType, primaryContentId, liveEventType) are passed on
            // as given, including null. The live, program and 360 time pairs share one type, so
            // keep each start and end argument in its own slot.
            return HeartbeatManagerImpl(
                HeartbeatManagerContext(
                    heartbeatConfiguration = heartbeatConfiguration,
                    platformAuthorizer = platformAuthorizer,
                    deviceId = deviceId,
                    contentId = contentId,
                    primaryContentId = primaryContentId,
                    catalogType = catalogType,
                    headers = headers,
                    logger = logger
                ),
                heartbeatToken,
                player,
                LiveStreamData(
                    Pair(liveStartTime, null),
                    Pair(liveEndTime, null),
                    liveEventType,
                    overflowMode,
                ),
                InternalProgramInfo(
                    programStartTime = Pair(programStartTime, null),
                    programEndTime = Pair(programEndTime, null)
                ),
                Live360DegreeStreamData(
                    Pair(live360StartTime, null),
                    Pair(live360EndTime, null)
                )

            )
        }

        /**
         * Create a HeartbeatService instance with given parameters.
         *
         * @param contentId                         The content id in combination of catalog type will be require for stream concurrency handling
         * @param deviceId                          The device id of vstb 7 based platform
         * @param heartbeatEndPointUrl              The end point of heartbeat end point url
         * @param platformAuthorizer                The vstb 7 powered platfrom authorizer instance
         * @param logger                            Optional custom logger instance of vstb 7
         * @param catalogType                       The catalog type either for live tv streams or others, this is require for stream concurrency handling
         * @param primaryContentId                  The optional parent content id of first priority
         */
        @JvmStatic
        fun createHeartbeatService(
            contentId: String,
            deviceId: String,
            heartbeatEndPointUrl: String,
            platformAuthorizer: PlatformAuthorizer,
            headers: Map<String, String>? = null,
            logger: Logger = defaultLogger,
            catalogType: String?=null,
            primaryContentId: String?=null,
        ): HeartbeatService {
            // Arguments are passed by position and must follow the constructor order. contentId,
            // deviceId and heartbeatEndPointUrl are all String, and catalogType and
            // primaryContentId are both String?, so swapping any of them still compiles but sends
            // the wrong values.
            return HeartbeatServiceImpl(
                contentId,
                deviceId,
                heartbeatEndPointUrl,
                platformAuthorizer,
                headers,
                logger,
                catalogType,
                primaryContentId,
                )
        }
    }
}
