package com.ixletor.vstb7.player.event

/**
 * Marker for the data that comes with a [StreamTimelineEvent] (for example [BlackoutMetadata]).
 */
interface StreamTimelineMetadata
