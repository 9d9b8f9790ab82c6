package com.ixletor.vstb7.player.triton.internal.sbm.model

/**
 * A constrained set of standard "track" metadata IDs.
 */
@Retention(AnnotationRetention.SOURCE)
annotation class ContentTrackMetadataID
