/*
 * Turns player failures into the SDK's Error values, each built by playbackError from a numeric
 * code, a message ending in caller-supplied context, and the underlying exception. There are two
 * entry paths. ExoPlaybackException.toError dispatches on the failure type to the source, renderer
 * and unexpected converters, and these narrow further by exception subclass and by cause.
 * PlaybackException.toError maps the player's numeric error code through a table, and for
 * unmatched codes it can append codec details read from the exception text. isRecoverable
 * classifies a finished Error by its lower 16-bit component code, and the DRM converter reuses the
 * HTTP converter's code.
 */
package com.ixletor.vstb7.player.internal.exo.error

import android.annotation.SuppressLint
import android.content.Context
import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.media3.common.PlaybackException
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.drm.DrmSession
import androidx.media3.exoplayer.mediacodec.MediaCodecRenderer
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import androidx.media3.exoplayer.source.BehindLiveWindowException
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.performance.DevicePerformanceClassifier
import com.ixletor.vstb7.player.internal.exo.util.isNetworkConnected
import com.ixletor.vstb7.player.internal.exo.util.maxSupportedSecuredDecoders
import com.ixletor.vstb7.player.playbackError
import com.ixletor.vstb7.util.hexString
import java.io.IOException
import java.net.HttpRetryException
import java.net.SocketTimeoutException
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException

@JvmSynthetic
internal const val CT_AUDIO = "Audio"

@JvmSynthetic
internal const val CT_VIDEO = "Video"

@JvmSynthetic
internal const val MEDIA_CODEC_VIDEO_RENDERER = "MediaCodecVideoRenderer"

@JvmSynthetic
internal const val MEDIA_CODEC_AUDIO_RENDERER = "MediaCodecAudioRenderer"

/**
 * Keys of the key:value pairs that getCodecErrorInfo appends to an error message.
 */
@JvmSynthetic
internal const val VIDEO_DECODER_COUNT = "i_vd"

@JvmSynthetic
internal const val CODEC_TYPE = "i_ct"

@JvmSynthetic
internal const val CODEC_USED = "i_cc"

@JvmSynthetic
internal const val DEVICE_CAPABILITIES = "i_dc"

/**
 * Chooses the converter from the failure type, and each branch reads the matching typed exception
 * property, so the branch must agree with the type.
 */
@JvmSynthetic
internal fun ExoPlaybackException.toError(extraErrorContext: String): Error  =
   when (this.type) {
       ExoPlaybackException.TYPE_SOURCE -> convertSourceExceptionToError(sourceException, extraErrorContext)

       ExoPlaybackException.TYPE_RENDERER -> convertRendererExceptionToError(rendererException, extraErrorContext)

       ExoPlaybackException.TYPE_UNEXPECTED -> convertUnExpectedExceptionToError(unexpectedException, extraErrorContext)

       else -> playbackError(
           4194824,
           "Error whose cause could not be identified. $extraErrorContext",
           exception = this
       )
   }

/**
 * Reached for unexpected failures, and shares code 520 with the generic renderer fallback.
 */
internal fun convertUnExpectedExceptionToError(exception: Exception, extraErrorContext: String): Error =
           playbackError(
           520,
           exception = exception,
           errorMessage = "Unexpected Error Occurred. $extraErrorContext"
       )

internal fun convertBehindLiveWindowExceptionToError(
    exception: BehindLiveWindowException,
    extraErrorContext: String
): Error = playbackError(
    525,
    exception = exception,
    errorMessage = "Playback fell behind the available live window. $extraErrorContext"
)

/**
 * HTTP and behind-live-window failures get dedicated converters, and any other source IOException
 * becomes 131585.
 */
internal fun convertSourceExceptionToError(exception: IOException, extraErrorContext: String): Error =
        if (exception is HttpDataSource.HttpDataSourceException) {
            convertHttpDataSourceExceptionToError(exception, extraErrorContext)
        } else if (exception is BehindLiveWindowException) {
            convertBehindLiveWindowExceptionToError(exception, extraErrorContext)
        } else {
            playbackError(
                131585,
                exception = exception,
                errorMessage = "Failed to fetch Media Source. $extraErrorContext"
            )
        }

internal fun convertHttpDataSourceExceptionToError(
    dataSourceException: HttpDataSource.HttpDataSourceException,
    extraErrorContext: String
): Error {

    // Starts as the wrapper itself and is replaced by the inner cause only on the network path
    // below, so the Error points at the most specific exception.
    var cause: Exception = dataSourceException

    var errorCode: Int

    var errorMessage: String

    // Both response-level HTTP failures share the source-failure code rather than a network code.
    if (dataSourceException is HttpDataSource.InvalidResponseCodeException || dataSourceException is HttpDataSource.InvalidContentTypeException) {
        errorCode = 131585
        errorMessage = "Invalid Response Code (or) ContentType received. "
    } else {
        val unexpectedCause = dataSourceException.cause
        // A cause that is null or not an Exception falls through to the unknown source error.
        if (unexpectedCause is Exception) {
            cause = unexpectedCause

            if (cause is SocketTimeoutException || cause is HttpRetryException) {
                errorCode = 66050
                errorMessage = "Timed-out when making network call to the server. "
            } else {
                // SSL failures keep the general network code and differ only in their message.
                errorCode = 66049

                if (cause is SSLPeerUnverifiedException || cause is SSLHandshakeException) {
                    errorMessage = "SSL Negotiation Failed. "
                } else {
                    errorMessage = "Unexpected Network Exception. "
                }
            }
        } else {
            errorCode = 131585
            errorMessage = "Unknown Source Error Occurred. "
        }
    }

    // The message fragments end in ". " so the caller's context reads as a separate sentence.
    return playbackError(
        errorCode,
        exception = cause,
        errorMessage = "$errorMessage$extraErrorContext"
    )

}


internal fun convertRendererExceptionToError(exception: Exception, extraErrorContext: String): Error =
        if (exception is MediaCodecRenderer.DecoderInitializationException) {
            convertDecoderInitializationExceptionToError(exception, extraErrorContext)
        } else if (exception is DrmSession.DrmSessionException) {
            convertDRMSessionExceptionToError(exception, extraErrorContext)
        } else {
            playbackError(
                520,
                exception = exception,
                errorMessage = "Error Occurred while rendering Content. $extraErrorContext"
            )
        }

internal fun convertDecoderInitializationExceptionToError(
    decoderException: MediaCodecRenderer.DecoderInitializationException,
    extraErrorContext: String
): Error {

    val cause: Exception
    val message: String

    val decoderInfo = decoderException.codecInfo
    // Without decoder info or a name, the message explains why no decoder was picked, whether the
    // query failed, a secure decoder was required, or the mime type is unsupported.
    if (decoderInfo == null || decoderInfo.name == null) {
        if (decoderException.cause is MediaCodecUtil.DecoderQueryException) {
            // This exception is for MediaCodecUtil "decoder query failed"
            cause = decoderException.cause as Exception

            message = "Unable to Query Device Decoders. $extraErrorContext"
        } else if (decoderException.secureDecoderRequired) {
            cause = decoderException

            message = "Unable to get Secure decoder for \"${decoderException.mimeType}\" mime type: $extraErrorContext"
        } else {
            cause = decoderException

            message = "Device Hardware unable to process \"${decoderException.mimeType}\" mime type: $extraErrorContext"
        }
    } else if (decoderException.cause is MediaCodec.CodecException) {
        cause = decoderException.cause as MediaCodec.CodecException

        message = "${extractCodecExceptionMessage(cause as MediaCodec.CodecException)} $extraErrorContext"
    } else {
        cause = decoderException

        message = "Decoder Initialization Failure. $extraErrorContext"
    }

    // Every branch here returns 523, and only the message and cause vary.
    return playbackError(
        523,
        exception = cause,
        errorMessage = message
    )
}

internal fun convertDRMSessionExceptionToError(
    drmSessionException: DrmSession.DrmSessionException,
    extraErrorContext: String
): Error {

    val cause = drmSessionException.cause

    val errorCode: Int
    val errorMessage: String
    val internalError: Exception

    // An ErrorfulException raised inside the DRM flow already carries an SDK code, so that code is
    // reused unchanged.
    if (cause is ErrorfulException) {
        errorCode = cause.getErrorCode()
        errorMessage = "${cause.message}. $extraErrorContext"
        internalError = cause
    } else if (cause is HttpDataSource.HttpDataSourceException) {
        // Worked example: a timeout gives 66050 (0x10202), which becomes 0x10203 = 66051, and a
        // bad response gives 131585 (0x20201), which becomes 0x20203 = 131587.
        val churn = convertHttpDataSourceExceptionToError(cause, extraErrorContext)

        // Keeps the upper bits of the network error and replaces its component code
        errorCode = (churn.getErrorCode() and 0xffff.inv()) or 0x203
        errorMessage = "DRM Failure Occurred. $extraErrorContext"
        internalError = cause
    } else {
        // Neither an SDK error nor an HTTP failure, so the wrapper itself is kept as the cause.
        errorCode = 517

        errorMessage = "Unknown DRM Error Occurred. $extraErrorContext"
        internalError = drmSessionException
    }

    return playbackError(
        errorCode = errorCode,
        errorMessage = errorMessage,
        exception = internalError
    )

}

@SuppressLint("NewApi")
@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
internal fun extractCodecExceptionMessage(codecException: MediaCodec.CodecException): String =
        when (codecException.errorCode) {
            MediaCodec.CodecException.ERROR_INSUFFICIENT_RESOURCE -> {
                "Unable to allocate required resources."
            }

            MediaCodec.CodecException.ERROR_RECLAIMED -> {
                "Resource manager reclaimed the media resource used by the codec."
            }

            else -> {
                "Vendor Specific Codec Error."
            }
        }

/**
 * Overload for the generic PlaybackException, which is distinguished from the ExoPlaybackException
 * version by its Context parameter.
 */
internal fun PlaybackException.toError(appContext: Context, metadataFlag: Boolean = false): Error =
        convertExceptionToError(exception = this, appContext = appContext, metadataFlag = metadataFlag)

internal fun convertExceptionToError(exception: PlaybackException, appContext: Context, metadataFlag: Boolean = false): Error {

    // Always embeds the player's raw code and its name, so the original code survives the mapping.
    val errorMessage =
            "Internal Error Code: ${exception.errorCode}, Internal Error Code Name: ${exception.errorCodeName}"

    val errorCode: Int

    // Maps the player's error codes (2xxx I/O, 3xxx parsing, 6xxx DRM) to SDK error codes
    when (exception.errorCode) {
        2001 -> {
            // A connection failure maps to 66063 when the device reports network connectivity and
            // to 66062 otherwise.
            if (isNetworkConnected(appContext)) {
                errorCode = 66063
            } else {
                errorCode = 66062
            }
        }

        2002 -> {
            errorCode = 66050
        }

        in 2003..2006 -> {
            errorCode = 131585
        }

        6001,
        6007,
        6000 -> {
            errorCode = 523
        }

        6002 -> {
            errorCode = 515
        }

        6008 -> {
            errorCode = 519
        }

        in 6003..6006 -> {
            errorCode = 517
        }

        1002 -> {
            errorCode = 525
        }

        in 3001..3004 -> {
            errorCode = 131585
        }

        2007 -> {
            errorCode = 66049
        }

        else -> {
            // Below error code(s) are added to provide codec information
            val codecErrorInfo = getCodecErrorInfo(exception, metadataFlag)
            // Only this fallback branch can carry codec details, and when metadataFlag is false
            // the message is unchanged.
            errorCode = 520
            // A null or empty detail string becomes "", and a non-empty one begins with a comma,
            // e.g. "...Name: X,i_ct:Video".
            return playbackError(errorCode, errorMessage + codecErrorInfo.takeIf { !it.isNullOrEmpty() }.orEmpty(), exception)
        }
    }

    return playbackError(errorCode, errorMessage, exception)
}

/**
 * Compares the hex strings of the component codes, so 520 is recoverable, while 131585 has
 * component 513 and is not.
 */
internal fun PlaybackException.isRecoverable(error: Error) = when (error.getComponentErrorCode().hexString()) {
    525.hexString(),
    520.hexString(),
    526.hexString(),
    527.hexString() -> true
    else -> false
}

/**
 * Detects the renderer by its class name appearing in the exception text, with video checked
 * first.
 */
internal fun getCodecType(exceptionString: String): String? {
    return when {
        exceptionString.contains(MEDIA_CODEC_VIDEO_RENDERER) -> CT_VIDEO
        exceptionString.contains(MEDIA_CODEC_AUDIO_RENDERER) -> CT_AUDIO
        else -> null
    }
}

/**
 * Only AVC and HEVC are recognised, and AVC is checked first.
 */
internal fun getVideoCodecDetails(exceptionString : String) : String? {
    return when{
        exceptionString.contains(MediaFormat.MIMETYPE_VIDEO_AVC) -> MediaFormat.MIMETYPE_VIDEO_AVC
        exceptionString.contains(MediaFormat.MIMETYPE_VIDEO_HEVC) -> MediaFormat.MIMETYPE_VIDEO_HEVC
        else -> null
    }

}

internal fun getCodecErrorInfo(exception: PlaybackException, metadataFlag: Boolean) : String? {
    // The details are built only on request, and null means nothing is appended.
    if (!metadataFlag) {
        return null
    }
    return try {
        val codecString = exception.toString()
        val codecInfo = mutableMapOf<String, String?>()

        val codecType = getCodecType(codecString)
        codecType?.let {
            codecInfo[CODEC_TYPE] = it
        }
        // Codec and decoder-count details are collected only for the video renderer.
        val videoCodec: String? = if (codecType == CT_VIDEO) {
            getVideoCodecDetails(codecString)
        } else {
            null
        }

        videoCodec?.let {
            codecInfo[CODEC_USED] = videoCodec
        }

        videoCodec?.let {
            val decoderCount : Int? = maxSupportedSecuredDecoders(codecMimeType = it)
            // A null count is still stored, so it prints as "key:null".
            codecInfo[VIDEO_DECODER_COUNT] = decoderCount?.toString()
        }

        // Omitted when the classifier has no capability value.
        val deviceCapability = DevicePerformanceClassifier.deviceCapability
        deviceCapability?.let {
            codecInfo[DEVICE_CAPABILITIES] = it.toString()
        }

        // Each pair is prefixed with a comma and joined with no separator, which yields "" when
        // the map is empty.
        codecInfo.entries.joinToString("") { (key, value) ->
            "," + "$key:$value"
        }
    } catch (e : Exception) {
        // Any failure while gathering details yields null, so the error is still reported without
        // them.
        null
    }
}
