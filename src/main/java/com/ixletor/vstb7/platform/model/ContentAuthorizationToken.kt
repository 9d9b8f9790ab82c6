package com.ixletor.vstb7.platform.model

import androidx.annotation.Keep
import com.ixletor.vstb7.player.promo.Promo
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Represents the data structure of the authorization token through which access to HLS and DASH content
 * is allowed. The token contains an URL that serves the specific types of content based on the user's credentials.
 * It also provides relevant configuration for other components of the platform.
 * The asset key, content source ID, stream ID assigned to this content, along with the custom dictionary will be used
 * for requesting ads for an SSAI or CSAI player.
 *
 * @param contentID the unique identification for the stream content.
 * @param contentURL the URL where the manifest for the specified content can be found. The basic essence of the content will be spread across multiple segments.
 * @param licenseURL the URL where the related DRM tokens can be requested to decrypt the DRM protected video content. For clear content, this value is empty.
 * @param licenseTokens contain the media type for the license token.
 * @param mediaType the different formats of content manifests specify different DRM data sets. In other words,
 * be aware that for a given entitlement you may have several DRM tokens that could be used for retrieving different manifest types.
 * @param drmType indicates the Digital Rights Management system used on given content. These values do not necessarily match the ones used by DRM systems;
 * hence should be treated as a concept of the VSTB platform engagement.
 * @param licenseProvider [LicenseProvider] for [DrmType.WIDEVINE] streams.
 * @param rentalExpiryTimeMs indicates how much time you are allowed to start the viewing of this entitlement.
 * @param heartbeatFlag indicates heartbeat token feature is enabled or disabled
 * @param heartbeatToken indicates the heartbeat token for concurrency feature
 * @param heartbeatFrequencyMs Indicates heartbeat interval in ms.
 * @param blackoutUrl blackout URL for the content.
 * @param blackoutAction ability to launch blackout URL in a webview
 * @param ssaiEnabled Indicates if a content is SSAI (dynamic stitched)
 * @param assetKey asset key for the content.
 * @param contentSourceId content source id of the ad mapping
 * @param liveStartTime DVR Live event start time
 * @param liveEndTime DVR Live event end time
 * @param programId Program id to get the EPG of the channel
 * @param programStartTime Program start time to get the EPG of the channel
 * @param programEndTime Program end time to get the EPG of the channel
 * @param livePlaybackMode Playback mode of live stream
 * @param liveEventType Indicates if a content is DVR or Live or VOD (dynamic stitched)
 * @param keyframeMetadata Metadata related to the key frame collection for the asset. Null if not needed.
 * @param streamID the stream id of the asset. It may be used together with the do not track macro.
 * @param csaiAdCuePointVmap It denotes VMAP ad cue point in video asset url extension.
 * @param csaiAdCuePointVast it denotes VAST ad cue point in video asset url extension
 *
 */
@JsonClass(generateAdapter = true)
@Keep
data class ContentAuthorizationToken(
    @Json(name = "contentId") val contentID: String,
    @Json(name = "contentUrl") val contentURL: String,
    @Json(name = "licenseUrl") val licenseURL: String = "",
    @Json(name = "licenseToken") val licenseTokens: List<LicenseToken>?,
    @Json(name = "mediaFormat") val mediaType: MediaType,
    @Json(name = "drm") val drmType: DrmType = DrmType.NONE,
    @Json(name = "licenseProvider") val licenseProvider: LicenseProvider?,
    @Json(name = "rentalExpiryTime") val rentalExpiryTimeMs: Long?,
    @Json(name = "heartbeatFlag") val heartbeatFlag: Boolean?,
    @Json(name = "heartbeatToken") val heartbeatToken: String?,
    @Json(name = "heartbeatFreq") val heartbeatFrequencyMs: Long?,
    @Json(name = "blackoutUrl") val blackoutUrl: String?,
    @Json(name = "blackoutAction") val blackoutAction: BlackoutAction?,
    @Json(name = "ssaiEnabled") val ssaiEnabled: Boolean?,
    @Json(name = "assetKey") val assetKey: String?,
    @Json(name = "cmsID") val contentSourceId: String?,
    @Json(name = "liveStartTime") val liveStartTime: String?,
    @Json(name = "liveEndTime") val liveEndTime: String?,
    @Json(name = "pgmId") val programId: String?,
    @Json(name = "pgmStartTime") val programStartTime: String?,
    @Json(name = "pgmEndTime") val programEndTime: String?,
    @Json(name = "pgmBlackout") val programBlackout: Boolean = false,
    @Json(name = "livePlaybackMode") val livePlaybackMode: PlaybackMode?,
    @Json(name = "liveEventType") val liveEventType: String?,
    @Json(name = "preSlateStartTime") val preSlateStartTime: String?,
    @Json(name = "preSlateEndTime") val preSlateEndTime: String?,
    @Json(name = "preSlateContentUrl") val preSlateContentUrl: String?,
    @Json(name = "postSlateStartTime") val postSlateStartTime: String?,
    @Json(name = "postSlateEndTime") val postSlateEndTime: String?,
    @Json(name = "postSlateContentUrl") val postSlateContentUrl: String?,
    @Json(name = "licenseRefreshToken") val licenseRefreshToken: String?,
    @Json(name = "keyframe") val keyframeMetadata: KeyframeMetadata? = null,
    @Json(name = "streamId") val streamID: String?,
    @Json(name = "bumperSegment") val bumperSegment: List<Promo>? = null,
    @Json(name = "adType") val adType: AdInsertionType?,
    @Json(name = "ssaiAdProvider") val ssaiAdProvider: String?,
    @Json(name = "csaiAdProvider") val csaiAdProvider: String?,
    @Json(name = "csaiAdCuePointVmap") val csaiAdCuePointVmap: String?,
    @Json(name = "csaiAdCuePointVast") val csaiAdCuePointVast: List<AdMetadata>?,
    @Json(name = "live360Enabled") val live360Enabled: Boolean?,
    @Json(name = "live360StartTime") val live360StartTime: String?,
    @Json(name = "live360EndTime") val live360EndTime: String?,
    @Json(name = "live360ContentId") val live360ContentId: String?,
    @Json(name = "playbackDuration") val playbackExpiryDuration: Long?,
    @Json(name = "custom") val custom: Map<String, Any>?
)
