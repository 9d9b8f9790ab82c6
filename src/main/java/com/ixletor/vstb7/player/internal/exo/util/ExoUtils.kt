/*
 * Bridges this player's own models and Android media APIs with media3, converting formats, track
 * types, seek preferences, ad overlay scopes and media session actions. It also queries the device
 * for network state, codec kind and Widevine DRM capacity. The DRM helpers chain together:
 * maxSupportedSecuredDecoders feeds captureCurrentDRMSessionContext, and
 * maybeGenerateDRMSessionContextErrorMessage compares the pair of counts that function returns.
 * Most helpers report failure as null or -1, while isWidevineL1Available rethrows decoder query
 * errors as IllegalStateException.
 */
package com.ixletor.vstb7.player.internal.exo.util

import android.content.Context
import android.media.MediaCodecList
import android.media.MediaDrm
import android.media.UnsupportedSchemeException
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build

import androidx.annotation.RequiresApi
import androidx.media3.common.AdOverlayInfo
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.TrackGroup
import androidx.media3.common.util.Util
import androidx.media3.exoplayer.SeekParameters
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import androidx.media3.exoplayer.source.TrackGroupArray
import androidx.media3.exoplayer.trackselection.MappingTrackSelector

import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.AudioTrackRole
import com.ixletor.vstb7.player.ad.AdOverlayUIScope
import com.ixletor.vstb7.player.internal.exo.defaultAdapterLogger
import com.ixletor.vstb7.player.model.DRMScheme
import com.ixletor.vstb7.player.model.SeekPreference
import com.ixletor.vstb7.player.model.TrackVariantInfo

import java.util.Locale

/**
 * These are MediaDrm property names; numberOfOpenSessions is read only below Android P.
 */
private const val MEDIA_DRM_PROPERTY_NAME_NUMBER_OF_OPEN_SESSIONS = "numberOfOpenSessions"
private const val MEDIA_DRM_PROPERTY_NAME_SECURITY_LEVEL = "securityLevel"
private const val MEDIA_DRM_PROPERTY_VALUE_SECURITY_LEVEL_L1 = "L1"

/**
 * Copies a media3 Format into a TrackVariantInfo. Nullable strings fall back to the UNKNOWN
 * instance's values, while numeric fields are copied as they are, so unset ones keep
 * Format.NO_VALUE.
 */
internal fun buildTrackVariantInfo(type: TrackVariantInfo.Type, format: Format): TrackVariantInfo =
    TrackVariantInfo.Builder().apply {
        type(type)
        languageCode(format.language ?: TrackVariantInfo.UNKNOWN.languageCode)
        mimeType(format.sampleMimeType ?: TrackVariantInfo.UNKNOWN.mimeType)
        id(format.id ?: TrackVariantInfo.UNKNOWN.id)
        bitRate(format.bitrate)
        codecs(format.codecs ?: TrackVariantInfo.UNKNOWN.codecs)
        channelCount(format.channelCount)
        sampleRate(format.sampleRate)
        width(format.width)
        height(format.height)
        roles(AudioTrackRole.fromRoleFlags(format.roleFlags))
        // When the language is null, iso3LanguageCode is never called.
        if (format.language != null) {
            iso3LanguageCode(Locale.forLanguageTag(format.language!!).isO3Language ?: TrackVariantInfo.UNKNOWN.languageCode)
        }
    }.build()

/**
 * Returns a pair of open Widevine session count and maximum secure decoder instances, or null for
 * any other scheme or when any step throws. The MediaDrm opened here is released before returning.
 */
@RequiresApi(18)
internal fun captureCurrentDRMSessionContext(
    drm: DRMScheme = DRMScheme.WIDEVINE,
    mimeType: String = "video/avc",
    tunnelingMode: Boolean = false
): Pair<Int, Int>? = try {
    when (drm) {
        DRMScheme.WIDEVINE -> MediaDrm(C.WIDEVINE_UUID).run {
            try {
            // openSessionCount exists from API 28. Older releases expose the count only as a
            // string property, which is parsed here, so a non-numeric value ends in the generic
            // Exception catch.
            val activeDrmResourceCount =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) openSessionCount
                else getPropertyString(MEDIA_DRM_PROPERTY_NAME_NUMBER_OF_OPEN_SESSIONS).toInt()
            // A value of -1 here means no secure decoder was found for the MIME type.
            val maxSupportedSecuredDecoders = maxSupportedSecuredDecoders(
                codecMimeType = mimeType,
                tunnelingMode = tunnelingMode
            )
            Pair(activeDrmResourceCount, maxSupportedSecuredDecoders)
            } finally {
                release()
            }
        }
        else -> null
    }
} catch (ex: MediaDrm.MediaDrmStateException) {
    defaultAdapterLogger.trace { "MediaDrmStateException: ${ex.message}" }
    null
} catch (ex: UnsupportedSchemeException) {
    defaultAdapterLogger.trace { "UnsupportedSchemeException: ${ex.message}" }
    null
} catch (ex: Exception) {
    defaultAdapterLogger.trace { "Exception: ${ex.message}" }
    null
}

/**
 * Visits every track of every group in order and passes both indexes so callers can address the
 * track later. For example, the first format of the second group arrives as group 1, track 0.
 */
internal fun TrackGroupArray.forEachFormat(action: (groupIndex: Int, trackIndex: Int, format: Format) -> Unit) {
    for (gI in 0 until length) {
        val group: TrackGroup = get(gI)
        for (tI in 0 until group.length) {
            val format = group.getFormat(tI)
            action(gI, tI, format)
        }
    }
}

/**
 * Passes the index of each renderer whose media3 type matches. UNKNOWN maps to
 * C.TRACK_TYPE_UNKNOWN, so it matches only renderers that report that type.
 */
internal inline fun MappingTrackSelector.MappedTrackInfo.forEachRendererOfType(type: TrackVariantInfo.Type, action: (Int) -> Unit) {
    val typeExo = type.toExoTrackType()
    for (rI in 0 until rendererCount) {
        if (typeExo == getRendererType(rI)) {
            action(rI)
        }
    }
}

/**
 * Scopes 0 to 3 select controls, close-ad, other and not-visible in turn, so a value such as 7
 * falls through to the default.
 */
internal fun AdOverlayUIScope.toExoAdOverlayInfo(): AdOverlayInfo = when (this.uiScope) {
    0 -> {
        AdOverlayInfo.Builder(this.view, AdOverlayInfo.PURPOSE_CONTROLS).build()
    }
    1 -> {
        AdOverlayInfo.Builder(this.view, AdOverlayInfo.PURPOSE_CLOSE_AD).build()
    }
    2 -> {
        AdOverlayInfo.Builder(this.view, AdOverlayInfo.PURPOSE_OTHER).build()
    }
    3 -> {
        AdOverlayInfo.Builder(this.view, AdOverlayInfo.PURPOSE_NOT_VISIBLE).build()
    }

    // Use AdOverlayInfo.PURPOSE_OTHER as default if other entries are not matched
    else -> AdOverlayInfo.Builder(this.view, AdOverlayInfo.PURPOSE_OTHER).build()
}

/**
 * Requires an active network that reports internet capability; a missing network or null
 * capabilities gives false. NET_CAPABILITY_INTERNET says the network should reach the internet,
 * not that access was validated.
 */
internal fun isNetworkConnected(appContext: Context): Boolean {
    val connectivityManager = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val network = connectivityManager.activeNetwork ?: return false
    val capabilities = connectivityManager.getNetworkCapabilities(network)
    return capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ?: false
}

/**
 * Classifies a decoder by its name alone, trying the rules top to bottom so the first match wins.
 * The arc. prefix is tested first, so those names count as hardware even though they lack both the
 * omx. and c2. prefixes that otherwise mean software. For example, OMX.google.h264.decoder gives
 * true and OMX.qcom.video.decoder.avc gives false. The qcom HEVC rule uses an exact,
 * case-sensitive comparison.
 */
internal fun isSoftwareCodec(decoderName: String): Boolean {
    return when {
        decoderName.startsWith("arc.", ignoreCase = true) -> false

        decoderName.startsWith("omx.google.", ignoreCase = true)
            || decoderName.startsWith("omx.ffmpeg.", ignoreCase = true) -> true

        decoderName.startsWith("omx.sec.", ignoreCase = true)
            && decoderName.contains(".sw.", ignoreCase = true) -> true

        decoderName == "omx.qcom.video.decoder.hevcswvdec" -> true

        decoderName.startsWith("c2.android.", ignoreCase = true)
            || decoderName.startsWith("c2.google.", ignoreCase = true)
            || (!decoderName.startsWith("omx.", ignoreCase = true) && !decoderName.startsWith("c2.", ignoreCase = true)) -> true

        else -> false
    }
}

@RequiresApi(Build.VERSION_CODES.Q)
internal fun logDecoderInfoV29(logger: Logger) {
    val codecList = MediaCodecList(MediaCodecList.ALL_CODECS)
    codecList.codecInfos.forEach { codecInfo ->
        val type = if (codecInfo.isSoftwareOnly) "SOFTWARE" else "HARDWARE"
        if (!codecInfo.isEncoder) {
            logger.debug { "Decoder: ${codecInfo.canonicalName}, Type: $type" }
        }
    }
}

/**
 * Looks up the decoder by canonical name among all codecs and returns the platform's
 * isSoftwareOnly flag. Names are compared exactly, so an alias or an unknown name gives false.
 */
internal fun isSoftwareCodecV29(decoderName: String): Boolean {
    MediaCodecList(MediaCodecList.ALL_CODECS).codecInfos.forEach {
        if (decoderName == it.canonicalName) {
            return it.isSoftwareOnly
        }
    }
    return false
}

@Throws(UnsupportedSchemeException::class)
internal fun isWidevineL1Available(mimeType: String = "video/avc"): Boolean {
    if (Util.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
        return false
    }

    try {
        val decoderInfo = MediaCodecUtil.getDecoderInfo(
            /* mimeType = */ mimeType,
            /* secure = */ true,
            /* tunneling = */ false
        )
        // Without a secure decoder, L1 playback is impossible, so the DRM query is skipped.
        if (decoderInfo == null) {
            return false
        }

        val widevineUuid = C.WIDEVINE_UUID
        val mediaDrm = MediaDrm(widevineUuid)
        val securityLevelProperty: String = try {
            mediaDrm.getPropertyString(
                /* propertyName = */ MEDIA_DRM_PROPERTY_NAME_SECURITY_LEVEL
            )
        } finally {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                mediaDrm.release()
            }
        }
        // The comparison is exact, so values such as L3 or l1 give false.
        return MEDIA_DRM_PROPERTY_VALUE_SECURITY_LEVEL_L1.equals(securityLevelProperty)
    } catch (ex: MediaCodecUtil.DecoderQueryException) {
        throw IllegalStateException(ex)
    }
}

/**
 * Builds a message only when open sessions exceed the supported secure decoder instances, for
 * example 3 against 2. Equal counts or a null context give null, while a -1 decoder count makes
 * any non-negative session count produce the message.
 */
internal fun maybeGenerateDRMSessionContextErrorMessage(): String? =
    captureCurrentDRMSessionContext()?.run {
        if (first > second) {
            "The value of currently opened DRM sessions ($first) is greater than the value o maximum supported secured decoders ($second)"
        }
        else null
    }

@RequiresApi(18)
@Throws(MediaCodecUtil.DecoderQueryException::class)
internal fun maxSupportedSecuredDecoders(
    codecMimeType: String,
    tunnelingMode: Boolean = false
): Int = MediaCodecUtil.getDecoderInfo(
    /* mimeType = */ codecMimeType,
    /* secure = */ true,
    /* tunneling = */ tunnelingMode
)?.capabilities?.maxSupportedInstances ?: -1

/**
 * Converts a media session playback action to ExoPlayer's player command.
 *
 * The following values can be converted:
 *  * ACTION_PLAY_PAUSE (512), ACTION_PLAY (4) and ACTION_PAUSE (2) to COMMAND_PLAY_PAUSE (1)
 *  * ACTION_STOP (1) to COMMAND_STOP (3)
 *  * ACTION_SEEK_TO (256) to COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM (5)
 *  * ACTION_FAST_FORWARD (64) to COMMAND_SEEK_FORWARD (12)
 *  * ACTION_REWIND (8) to COMMAND_SEEK_BACK (11)
 *  * 1048576 to command 29
 *
 * -1 will be returned if the specified playback action does not match any of the above.
 * @return ExoPlayer's command if success, or -1 if failed.
 */
internal fun Long.playbackActionToPlayerCommand() = when {
    // Each condition compares an exact value, so a combined mask such as 6 (pause plus play)
    // returns -1.
    this == 512L || this == 4L || this == 2L -> 1
    this == 1L -> 3
    this == 256L -> 5
    this == 64L -> 12
    this == 8L -> 11
    this == 1048576L -> 29

    else -> -1
}

@RequiresApi(18)
internal fun SeekPreference.toExoSeekParameters(): SeekParameters = when (this) {
    SeekPreference.EXACT -> {
        SeekParameters.EXACT
    }
    SeekPreference.CLOSEST_SYNC -> {
        SeekParameters.CLOSEST_SYNC
    }
}

/**
 * Types other than audio, video and text, such as C.TRACK_TYPE_METADATA, become UNKNOWN.
 * Converting back with toExoTrackType therefore gives C.TRACK_TYPE_UNKNOWN, not the original type.
 */
internal fun toVSTB7TrackType(type: Int): TrackVariantInfo.Type = when (type) {
    C.TRACK_TYPE_AUDIO -> TrackVariantInfo.Type.AUDIO
    C.TRACK_TYPE_VIDEO -> TrackVariantInfo.Type.VIDEO
    C.TRACK_TYPE_TEXT -> TrackVariantInfo.Type.TEXT
    else -> TrackVariantInfo.Type.UNKNOWN
}

internal fun TrackVariantInfo.Type.toExoTrackType(): Int = when (this) {
    TrackVariantInfo.Type.AUDIO -> C.TRACK_TYPE_AUDIO
    TrackVariantInfo.Type.VIDEO -> C.TRACK_TYPE_VIDEO
    TrackVariantInfo.Type.TEXT -> C.TRACK_TYPE_TEXT
    TrackVariantInfo.Type.UNKNOWN -> C.TRACK_TYPE_UNKNOWN
}
