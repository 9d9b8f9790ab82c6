/*
 * Describes a requested download for analytics: the content is required, while playback source,
 * container, user journey and location default to null.
 */
package com.ixletor.vstb7.analytics.model

data class DownloadRequest(override val content : Content,
                           override val playbackSource: PlaybackSource? = null,
                           override val container: ApplicationContainer? = null,
                           override val userJourney: UserJourney? = null,
                           override val location: Location? = null) : MediaRequest
