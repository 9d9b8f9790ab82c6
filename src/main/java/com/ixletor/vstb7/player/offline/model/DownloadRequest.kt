package com.ixletor.vstb7.player.offline.model

import com.ixletor.vstb7.player.model.DRMScheme
import com.ixletor.vstb7.player.model.MediaType
import com.ixletor.vstb7.player.model.TrackVariantInfo
import java.util.UUID

/**
 * Describes a download to be enqueued in the [com.ixletor.vstb7.player.offline.DownloadManager].
 */
class DownloadRequest private constructor(
    /** Identifier of the download. */
    val id: String,
    /** URL of the media to download. */
    val mediaURL: String,
    /** Type of the media. */
    val mediaType: MediaType,
    /** DRM scheme of the media. */
    val drmScheme: DRMScheme,
    /** License server URL, for protected media. */
    val drmLicenseURL: String?,
    /** License expiry from the content authorization, in epoch milliseconds. */
    val expiration: Long,
    /** Playback duration from the content authorization, in seconds. */
    val playbackExpiryDuration: Long,
    /** Application metadata stored with the download. */
    val metadata: String,
    /** Preferred streams to download. */
    val downloadStreamPreference: DownloadStreamPreference
) {
    class Builder {
        private var id: String = UUID.randomUUID().toString()
        private var mediaURL: String? = null
        private var mediaType: MediaType = MediaType.OTHER
        private var drmScheme: DRMScheme = DRMScheme.NONE
        private var drmLicenseURL: String? = null
        private var expiration: Long = 0L
        private var metadata: String = ""
        private var preferredVideoBitrate: Int = -1
        private val preferredAudioLanguages = mutableListOf<String>()
        private val preferredTextLanguages = mutableListOf<String>()

        fun id(id: String) = apply { this.id = id }

        fun mediaURL(mediaURL: String) = apply { this.mediaURL = mediaURL }

        fun mediaType(mediaType: MediaType) = apply { this.mediaType = mediaType }

        fun drmScheme(drmScheme: DRMScheme) = apply { this.drmScheme = drmScheme }

        fun drmLicenseURL(drmLicenseURL: String?) = apply { this.drmLicenseURL = drmLicenseURL }

        fun expiration(expiration: Long) = apply { this.expiration = expiration }

        fun metadata(metadata: String) = apply { this.metadata = metadata }

        fun preferredVideoBitrate(bitrate: Int) = apply { this.preferredVideoBitrate = bitrate }

        fun addPreferredAudioLanguage(languageCode: String) = apply { preferredAudioLanguages.add(languageCode) }

        fun addPreferredTextLanguage(languageCode: String) = apply { preferredTextLanguages.add(languageCode) }

        fun build(): DownloadRequest = DownloadRequest(
            id = id,
            mediaURL = checkNotNull(mediaURL) { "mediaURL is required" },
            mediaType = mediaType,
            drmScheme = drmScheme,
            drmLicenseURL = drmLicenseURL,
            expiration = expiration,
            // No caller sets a playback duration; the manager stores 0 when license info is unavailable.
            playbackExpiryDuration = 0L,
            metadata = metadata,
            downloadStreamPreference = DownloadStreamPreference(
                TrackVariantInfo.videoBuilder().bitRate(preferredVideoBitrate).build(),
                preferredAudioLanguages.map { TrackVariantInfo.audioBuilder().languageCode(it).build() }.toTypedArray(),
                preferredTextLanguages.map { TrackVariantInfo.textBuilder().languageCode(it).build() }.toTypedArray()
            )
        )
    }
}
