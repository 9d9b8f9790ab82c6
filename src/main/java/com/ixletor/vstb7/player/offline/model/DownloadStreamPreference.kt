package com.ixletor.vstb7.player.offline.model

import com.ixletor.vstb7.player.model.TrackVariantInfo

/**
 * Preferred streams of a download. A video bitrate of -1 means no preference.
 */
class DownloadStreamPreference(
    val preferredVideoVariant: TrackVariantInfo = TrackVariantInfo.videoBuilder().build(),
    val preferredAudioVariants: Array<TrackVariantInfo> = arrayOf(),
    val preferredTextVariants: Array<TrackVariantInfo> = arrayOf()
)
