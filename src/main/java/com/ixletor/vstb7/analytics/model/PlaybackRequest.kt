/*
 * Carries the content to play. Source, container, journey and location are optional context and
 * default to null.
 */
package com.ixletor.vstb7.analytics.model

data class PlaybackRequest(
    override val content: Content,
    override val playbackSource: PlaybackSource? = null,
    override val container: ApplicationContainer? = null,
    override val userJourney: UserJourney? = null,
    override val location: Location? = null,
) : MediaRequest
