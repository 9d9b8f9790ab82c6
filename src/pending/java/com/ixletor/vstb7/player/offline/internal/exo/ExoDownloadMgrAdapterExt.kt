/*
 * Extension functions on ExoDownloadManagerAdapter that take a download request from a prepared
 * ExoPlayer DownloadHelper to chosen tracks and a DRM license. prepareContent first releases any
 * helper cached under the request's media URL, then builds a new one on the main dispatcher,
 * caches it in preparedDownloadHelpers by URL and suspends until preparation ends. chooseStreams
 * needs that prepared helper: it logs the first period's mapped tracks, clears every period's
 * selection, then adds video tracks capped near the preferred bitrate and audio and text tracks by
 * language. disposeContent releases and un-caches the helper, and downloadLicense turns a DRM
 * session failure into a Result.Failure.
 */
@file:JvmName("ExoDownloadMgrAdapterExt")

package com.ixletor.vstb7.player.offline.internal.exo

import android.content.Context
import android.net.Uri
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.RenderersFactory
import com.google.android.exoplayer2.drm.DrmSession
import com.google.android.exoplayer2.offline.DownloadHelper
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.upstream.DataSource
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.player.internal.exo.util.buildDRMSessionManager
import com.ixletor.vstb7.player.model.MediaType
import com.ixletor.vstb7.player.offline.model.DownloadRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import java.io.IOException
import kotlin.math.abs

/**
 * Added to the matched video bitrate before it is set as the maximum, so the cap sits 1024 above
 * that track's bitrate.
 */
internal const val ONE_KILO_BYTE = 1024

internal suspend fun ExoDownloadManagerAdapter.prepareContent(
    context: Context,
    downloadCandidate: DownloadRequest
): DownloadHelper {
    return withContext(Dispatchers.IO) {
        // Releasing any helper already cached for this URL first means the map entry replaced in
        // downloadHelperFor is never left unreleased.
        disposeDownloadHelper(downloadCandidate)
        val helper = downloadHelperFor(context, downloadCandidate)
        // Suspends until the helper reports success or failure; an IOException from preparation is
        // thrown out of prepareContent.
        helper.prepareAsync()
    }
}

internal fun ExoDownloadManagerAdapter.chooseStreams(
    context: Context,
    request: DownloadRequest,
    helper: DownloadHelper
) {
    printStreamInfo(helper)
    // Clearing every period first drops whatever selection the helper already holds, so only the
    // selections added below are downloaded.
    for (i in 0 until helper.periodCount) {
        helper.clearTrackSelections(i)
    }
    addVideoStreamSelections(context, request, helper)
    addAudioStreams(request, helper)
    addTextStreams(request, helper)
}

internal fun addTextStreams(request: DownloadRequest, helper: DownloadHelper) {
    val textVariants =
        request.downloadStreamPreference.preferredTextVariants.map { it.languageCode }
    // The leading true is DownloadHelper's flag for also selecting text tracks whose language is
    // undetermined.
    helper.addTextLanguagesToSelection(true, * textVariants.toTypedArray())
}

internal fun addAudioStreams(request: DownloadRequest, helper: DownloadHelper) {
    val audioVariants =
        request.downloadStreamPreference.preferredAudioVariants.map { it.languageCode }
    // Language codes of the preferred audio variants are spread into the vararg, so one selection
    // call covers all of them.
    helper.addAudioLanguagesToSelection(*audioVariants.toTypedArray())
}

internal fun ExoDownloadManagerAdapter.printStreamInfo(helper: DownloadHelper) {
    downloadLogger.trace {
        "===== stream_info ===="
    }

    when {
        helper.periodCount <= 0 -> {
            downloadLogger.trace {
                "media has no periods."
            }
        }
        else -> {
            // Only period 0 is inspected, matching the period used for bitrate matching below.
            val mappedTrackInfo = helper.getMappedTrackInfo(0)
            for (rendererIndex in 0 until mappedTrackInfo.rendererCount) {
                val trackType = mappedTrackInfo.getRendererType(rendererIndex)
                val trackGroupArray = mappedTrackInfo.getTrackGroups(rendererIndex)
                // Renderers with no track groups are skipped, so printTrackGroupInfo's empty-array
                // branch is never reached from this caller.
                if (trackGroupArray.length != 0) {
                    val label = getRendererLabelFor(trackType)
                    printTrackGroupInfo(label, trackGroupArray)
                }
            }
            downloadLogger.trace {
                "===== stream_info-end ===="
            }
        }
    }
}

internal fun ExoDownloadManagerAdapter.printTrackGroupInfo(
    trackLabel: String,
    trackGroupArray: TrackGroupArray
) {
    if (trackGroupArray.isEmpty) {
        downloadLogger.trace {
            "$trackLabel: ${"No Mapped Streams"}"
        }
        return
    }

    for (i in 0 until trackGroupArray.length) {
        val trackGroup = trackGroupArray.get(i)
        for (j in 0 until trackGroup.length) {
            val format = trackGroup.getFormat(j)
            // One trace line per format, prefixed with the renderer label.
            downloadLogger.trace {
                "$trackLabel: ${Format.toLogString(format)}"
            }
        }
    }
}

internal fun ExoDownloadManagerAdapter.getRendererLabelFor(trackType: Int): String {
    return when (trackType) {
        C.TRACK_TYPE_DEFAULT -> "DEFAULT"
        C.TRACK_TYPE_AUDIO -> "AUDIO"
        C.TRACK_TYPE_VIDEO -> "VIDEO"
        C.TRACK_TYPE_TEXT -> "TEXT"
        else -> {
            // Types outside the four listed, such as C.TRACK_TYPE_METADATA, log a warning and are
            // labelled UNKNOWN.
            downloadLogger.warn {
                "Unsupported Track Type $trackType"
            }
            "UNKNOWN"
        }
    }
}

internal fun ExoDownloadManagerAdapter.addVideoStreamSelections(
    context: Context,
    request: DownloadRequest,
    helper: DownloadHelper
) {
    // Starting from the default selector parameters keeps every other constraint at its default;
    // only the video bitrate cap may change.
    val defaults = DownloadHelper.getDefaultTrackSelectorParameters(context)
    val builder = defaults.buildUpon()
    val bitRate = request.downloadStreamPreference.preferredVideoVariant.bitRate
    // A preferred bitrate of -1 leaves the cap unset.
    if (bitRate != -1) {
        val closestBitrate = getClosestBitrateFor(bitRate, helper)
        downloadLogger.trace {
            "choosing max bitrate as $closestBitrate for preferred value $bitRate"
        }
        // Example: preferred 2,500,000 with tracks at 1,000,000 and 3,000,000 matches 3,000,000
        // (difference 500,000 against 1,500,000), so the cap becomes 3,001,024.
        builder.setMaxVideoBitrate(closestBitrate + ONE_KILO_BYTE)
    }

    val parameters = builder.build()

    // The same parameters go to every period, even though the bitrate was matched against period 0
    // only.
    for (i in 0 until helper.periodCount) {
        helper.addTrackSelection(i, parameters)
    }
}

internal fun ExoDownloadManagerAdapter.getClosestBitrateFor(
    preferredBitrate: Int,
    helper: DownloadHelper
): Int {
    if (helper.periodCount > 0) {
        val info = helper.getMappedTrackInfo(0)
        for (i in 0 until info.rendererCount) {
            val trackType = info.getRendererType(i)
            val trackGroups = info.getTrackGroups(i)
            if (trackGroups.length != 0) {
                // Only the first video renderer that has track groups is searched.
                if (trackType == C.TRACK_TYPE_VIDEO) {
                    return getClosesBitrateInTrackGroupFor(preferredBitrate, trackGroups)
                }
            }
        }
    }

    // This trace covers only the no-period case; a media with no video renderer falls through
    // silently.
    if (helper.periodCount <= 0) {
        downloadLogger.trace {
            "no periods found, sending back the preferredBitrate"
        }
    }

    // Fallback when no video tracks were found, so the cap is then built from the caller's own
    // value.
    return preferredBitrate
}

fun getClosesBitrateInTrackGroupFor(
    preferredBitrate: Int,
    trackGroupArray: TrackGroupArray
): Int {
    // Starts from the preferred value, so an empty array returns it unchanged.
    var closesBitrate = preferredBitrate
    var minimumDifference = Integer.MAX_VALUE
    for (i in 0 until trackGroupArray.length) {
        val trackGroup = trackGroupArray.get(i)
        for (j in 0 until trackGroup.length) {
            val format = trackGroup.getFormat(j)
            val difference = abs(format.bitrate - preferredBitrate)
            // Strict less-than keeps the first of equally close tracks: preferred 2,000,000 with
            // 1,500,000 then 2,500,000 picks 1,500,000.
            if (difference < minimumDifference) {
                closesBitrate = format.bitrate
                minimumDifference = difference
            }
        }
    }
    return closesBitrate
}

internal fun ExoDownloadManagerAdapter.disposeContent(
    request: DownloadRequest
) {
    disposeDownloadHelper(request)
}

internal fun ExoDownloadManagerAdapter.disposeDownloadHelper(
    request: DownloadRequest
) {
    // No-op when nothing is cached for this URL.
    val helper = preparedDownloadHelpers[request.mediaURL]
    if (helper != null) {
        downloadLogger.trace {
            "disposing helper ${request.mediaURL}"
        }
        // Released before removal so the map never drops a live helper.
        helper.release()
        preparedDownloadHelpers.remove(request.mediaURL)
    }
}

internal suspend fun DownloadHelper.prepareAsync(): DownloadHelper =
    suspendCancellableCoroutine { continuation ->
        continuation.invokeOnCancellation {
            // Cancelling the waiting coroutine releases the helper, so a cancelled preparation
            // does not keep its resources.
            this.release()
        }
        this.prepare(object : DownloadHelper.Callback {
            override fun onPrepared(
                helper: DownloadHelper
            ) {
                continuation.resumeWith(kotlin.Result.success(helper))
            }

            override fun onPrepareError(
                helper: DownloadHelper,
                e: IOException
            ) {
                continuation.resumeWith(kotlin.Result.failure(e))
            }
        })
    }

internal suspend fun ExoDownloadManagerAdapter.downloadHelperFor(
    context: Context,
    downloadCandidate: DownloadRequest
): DownloadHelper {
    val uri = Uri.parse(downloadCandidate.mediaURL)
    val downloadDataSourceFactory: DataSource.Factory =
        this@downloadHelperFor.downloadDataSourceFactory
    val renderersFactory: RenderersFactory = this@downloadHelperFor.renderersFactory

    // Built for every request, although only the streaming media types below pass it on.
    val drmSessionManager =
        buildDRMSessionManager(
            context,
            downloadCandidate.mediaURL,
            downloadCandidate.drmScheme,
            downloadCandidate.drmLicenseURL ?: "",
            downloadCandidate.id,
            this@downloadHelperFor.drmDelegate,
            this,
            downloadLogger
        )
    val mediaItem = MediaItem.fromUri(uri)
    // The helper is created on the main dispatcher within the adapter's coroutineScope while this
    // coroutine waits for it.
    val deferred = coroutineScope.async(Dispatchers.Main) {
        when (downloadCandidate.mediaType) {
            MediaType.SMOOTH_STREAMING,
            MediaType.DASH,
            MediaType.HLS -> {
                DownloadHelper.forMediaItem(
                    mediaItem,
                    DownloadHelper.getDefaultTrackSelectorParameters(context),
                    renderersFactory,
                    downloadDataSourceFactory,
                    drmSessionManager
                )
            }

            MediaType.OTHER -> {
                // Other media types get a helper without the adapter's renderers, data source
                // factory or DRM session manager.
                DownloadHelper.forMediaItem(context, mediaItem)
            }
        }
    }
    val helper = deferred.await()
    downloadLogger.trace {
        "prepared helper for ${downloadCandidate.mediaURL}"
    }
    // Replaces any entry for the same URL; prepareContent disposes the old one before calling
    // here.
    preparedDownloadHelpers.put(downloadCandidate.mediaURL, helper)
    return helper
}

internal suspend fun ExoDownloadManagerAdapter.downloadLicense(
    downloadRequest: DownloadRequest,
    downloadHelper: DownloadHelper
): Result<ByteArray?, Error?> {
    return withContext(Dispatchers.IO) {
        val licenseHandler = licenseHandlerFactory.createLicenseHandler(
            downloadRequest.mediaType,
            downloadRequest.drmScheme
        )
        try {
            Result.Success(
                licenseHandler.downloadLicense(
                    downloadRequest,
                    downloadHelper
                )
            )
        } catch (e: DrmSession.DrmSessionException) {
            // Only DrmSessionException is turned into a Failure; any other exception from the
            // handler propagates to the caller.
            downloadLogger.trace(LicenseFailureLog)
            // The caught exception is kept as the cause of the returned error.
            Result.Failure(
                Error(
                    8389125,
                    "Unable to Obtain License for the Download Candidate",
                    e
                )
            )
        }
    }
}
