package com.ixletor.vstb7.player

import com.ixletor.vstb7.player.model.TrackVariantInfo
import annotations.Available

/**
 * Implementing this interface indicates that your video playback controller is controllable via video/audio tracks available to it.
 */
interface MediaTrackControllable : LanguageTrackSelector {

    /**
     * Returns the currently active [TrackVariantInfo] instance for the given [type]
     *
     * @param type
     * @return [TrackVariantInfo] if active rendition is found, else [TrackVariantInfo.NONE]
     */
    fun activeTrackVariant(type: TrackVariantInfo.Type): TrackVariantInfo = TrackVariantInfo.NONE

    /**
     * Returns the list of available video renditions information
     *
     * @param type
     * @return array of [TrackVariantInfo] instances available for the given [type].
     */
    fun availableTrackVariants(type: TrackVariantInfo.Type): Array<TrackVariantInfo> = emptyArray()

    /**
     * Fetch the available mime types for the particular content.
     *
     * Example: In HLS, the media playlist can contain audio URIs of multiple
     * mime types. For examples, EC3 or AC3 codec.
     *
     */
    fun availableMimeType(type: TrackVariantInfo.Type): Array<String>

    /**
     * Instructs the implementation to favor the given variants
     *
     * @param type
     */
    fun setPreferredTrackVariant(type: TrackVariantInfo.Type, variantInfo: TrackVariantInfo) {}

    /**
     * Instructs the playback engine that playback at this bitrate or higher is not allowed.
     *
     * @param maxBitrate
     * @param minBitrate
     */
    fun setPreferredBitrateThresholds(maxBitrate: Int, minBitrate: Int) {}

    /**
     * Instructs the playback engine that streaming at this bitrate or higher is not allowed.
     *
     * In some cases, the streaming bitrate may not drop after lowering the playback quality
     * while the playback is on-going. Since playback engine may hold on to its reference
     * to the peak bitrate due to the bandwidth monitoring, the choose media segment should
     * satisfy the bandwidth constraints.
     *
     * @param peakBitrate
     */
    @Available
    fun setPreferredPeakBitrateThreshold(type: TrackVariantInfo.Type, peakBitrate: Int) {}

    /**
     * Instruct the playback engine to favor selecting the specified mime types over other mime types.
     *
     * The order of preference is based on the ordering of the array items, starting from the
     * earliest to the latest, such that the renditions in [preferredMimeTypes] corresponding to the
     * earliest element in the array will be the most preferred, those corresponding to the
     * latest elements in the array will be the accordingly less preferred, and there will be
     * no preference whatsoever amongst the mime types that are not in [preferredMimeTypes].
     *
     * By default, the most preferred mime type will be the first among the available ones (
     * sorted by order based on the usage requirements).
     *
     */
    fun setPreferredMimeTypes(type: TrackVariantInfo.Type, preferredMimeTypes: Array<String>) {}
}
