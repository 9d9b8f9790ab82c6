/*
 * Shared shape of a media request: required content plus nullable context, implemented by
 * DownloadRequest.
 */
package com.ixletor.vstb7.analytics.model

interface MediaRequest {
    val content: Content
    val playbackSource: PlaybackSource?
    val container: ApplicationContainer?
    val userJourney: UserJourney?
    val location: Location?
}
