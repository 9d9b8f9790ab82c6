/*
 * Prepares offline downloads through Media3's DownloadHelper: it builds a helper for a request,
 * prepares it, picks video, audio and text tracks, and fetches a DRM license for it. Helpers are
 * stored in the adapter's preparedDownloadHelpers map, keyed by media URL. That map lets a later
 * prepareContent or disposeContent call for the same URL release the earlier helper.
 * prepareContent must finish before chooseStreams or downloadLicense get the helper, because both
 * read tracks that exist only after preparation.
 */
package com.ixletor.vstb7.player.offline.legacy

import android.content.Context
import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.drm.DrmSession
import androidx.media3.exoplayer.offline.DownloadHelper
import androidx.media3.exoplayer.source.TrackGroupArray
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.trackselection.MappingTrackSelector.MappedTrackInfo
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.player.internal.exo.util.buildDRMSessionManager
import com.ixletor.vstb7.player.model.MediaType
import com.ixletor.vstb7.player.offline.model.DownloadRequest
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Added to the closest real bitrate when it becomes the video cap, so that track stays just under
 * the cap and is not filtered out.
 */
internal const val ONE_KILO_BYTE: Int = 1024

/**
 * Runs the license handler on the IO dispatcher and wraps the raw license bytes in a Result. Only
 * DrmSessionException becomes a Failure; any other exception thrown by the handler reaches the
 * caller.
 */
internal suspend fun ExoDownloadManagerAdapter.downloadLicense(
    request: DownloadRequest,
    downloadHelper: DownloadHelper
): Result<ByteArray, Error> {
    return withContext(Dispatchers.IO) {
        // A handler is made per call from the request's media type and DRM scheme, so different
        // content kinds can fetch licenses differently.
        val downloadLicenseHandler =
            licenseHandlerFactory.createLicenseHandler(request.mediaType, request.drmScheme)
        try {
            Result.Success(downloadLicenseHandler.downloadLicense(request, downloadHelper))
        } catch (e: DrmSession.DrmSessionException) {
            downloadLogger.trace { "license_failure" }
            Result.Failure(
                Error(
                    errorCode = 8389125,
                    errorMessage = "Unable to Obtain License for the Download Candidate",
                    exception = e
                )
            )
        }
    }
}

/**
 * Builds an unprepared helper and records it in preparedDownloadHelpers under request.mediaURL,
 * replacing any entry already there. Callers should release the old entry first, as prepareContent
 * does.
 */
internal suspend fun ExoDownloadManagerAdapter.downloadHelperFor(
    context: Context,
    request: DownloadRequest
): DownloadHelper {
    val mediaUri = Uri.parse(request.mediaURL)
    val downloadDataSourceFactory = downloadDataSourceFactory
    val renderersFactory = renderersFactory

    val drmSessionManager = buildDRMSessionManager(
        appContext = context,
        contentURL = request.mediaURL,
        drmScheme = request.drmScheme,
        licenseURL = request.drmLicenseURL.orEmpty(),
        downloadID = request.id,
        drmRequestDelegate = drmDelegate,
        downloadManager = this,
        logger = downloadLogger
    )

    val mediaItem = MediaItem.fromUri(mediaUri)
    // The helper is created inside a coroutine on the main dispatcher, and this function suspends
    // until that coroutine returns it.
    val downloadHelper = coroutineScope.async(context = Dispatchers.Main) {
        when (request.mediaType) {
            // The adaptive formats get the DRM session manager, renderers and download data
            // source. OTHER uses the context-only factory, so no DRM manager is attached.
            MediaType.SMOOTH_STREAMING,
            MediaType.HLS,
            MediaType.DASH -> {
                DownloadHelper.forMediaItem(
                    mediaItem,
                    DownloadHelper.getDefaultTrackSelectorParameters(context),
                    renderersFactory,
                    downloadDataSourceFactory,
                    drmSessionManager
                )
            }
            MediaType.OTHER -> {
                DownloadHelper.forMediaItem(context, mediaItem)
            }
        }
    }.await()

    downloadLogger.trace { "prepared helper for ${request.mediaURL}" }
    preparedDownloadHelpers[request.mediaURL] = downloadHelper
    return downloadHelper
}

/**
 * Turns DownloadHelper's callback-based prepare into a suspend call. It resumes with the same
 * helper on success or throws the IOException on failure.
 */
internal suspend fun DownloadHelper.prepareAsync(): DownloadHelper =
    suspendCancellableCoroutine { continuation ->

        continuation.invokeOnCancellation {
            // If the waiting coroutine is cancelled, the helper is released so a cancelled
            // preparation does not keep its resources.
            this.release()
        }

        // prepare the media for download to access the MediaPeriod and other info
        this.prepare(object : DownloadHelper.Callback {
            override fun onPrepared(helper: DownloadHelper) {
                continuation.resume(helper)
            }

            override fun onPrepareError(helper: DownloadHelper, e: IOException) {
                continuation.resumeWithException(e)
            }
        })
    }

/**
 * Drops every existing selection in all periods before adding the request's preferences. Without
 * this, the helper's default selections would be merged with the new ones, because the add calls
 * extend the current selection instead of replacing it.
 */
internal fun ExoDownloadManagerAdapter.chooseStreams(
    context: Context,
    request: DownloadRequest,
    downloadHelper: DownloadHelper,
) {
    printStreamInfo(downloadHelper)
    for (periodIndex in 0 until downloadHelper.periodCount) {
        downloadHelper.clearTrackSelections(periodIndex)
    }

    addVideoStreamSelections(context, request, downloadHelper)
    addAudioStreams(request, downloadHelper)
    addTextStreams(request, downloadHelper)

}

internal fun ExoDownloadManagerAdapter.addVideoStreamSelections(
    context: Context,
    request: DownloadRequest,
    downloadHelper: DownloadHelper
) {
    val trackSelectionParameters =
        DownloadHelper.getDefaultTrackSelectorParameters(context)
    val trackSelectionParametersBuilder: DefaultTrackSelector.Parameters.Builder =
        trackSelectionParameters.buildUpon()

    // A bitrate of -1 means no preference, so no max video bitrate is set and the default
    // parameters choose the video.
    val preferredBitrate = request.downloadStreamPreference.preferredVideoVariant.bitRate
    if (preferredBitrate != -1) {
        val closesBitrate = getClosestBitrateFor(preferredBitrate, downloadHelper)
        downloadLogger.trace { "choosing max bitrate as $closesBitrate for preferred value $preferredBitrate" }
        // Example: preferred 2,000,000 with tracks at 1,500,000, 2,200,000 and 3,000,000 gives
        // 2,200,000, so the cap becomes 2,201,024.
        trackSelectionParametersBuilder.setMaxVideoBitrate(closesBitrate + ONE_KILO_BYTE)
    }
    val defaultTrackSelectionParameters =
        trackSelectionParametersBuilder.build()

    // The same parameters are applied to every period, although the closest bitrate was measured
    // in period 0 only.
    for (periodIndex in 0 until downloadHelper.periodCount) {
        downloadHelper.addTrackSelection(periodIndex, defaultTrackSelectionParameters)
    }
}

/**
 * Looks only at period 0 and the first video renderer that has track groups. If there are no
 * periods or no such renderer, the preferred value comes back unchanged.
 */
internal fun ExoDownloadManagerAdapter.getClosestBitrateFor(
    preferredBitrate: Int,
    downloadHelper: DownloadHelper
): Int {
    var mappedTrackInfo: MappedTrackInfo
    if (downloadHelper.periodCount > 0) {
        mappedTrackInfo = downloadHelper.getMappedTrackInfo(0)
        for (i in 0 until mappedTrackInfo.rendererCount) {
            val rendererType = mappedTrackInfo.getRendererType(i)
            val trackGroups = mappedTrackInfo.getTrackGroups(i)
            // ensure its has group elements and is labelled as a video
            if (trackGroups.length == 0) continue
            if (rendererType == C.TRACK_TYPE_VIDEO) {
                return getClosesBitrateInTrackGroupFor(preferredBitrate, trackGroups)
            }
        }
    }
    if (downloadHelper.periodCount <= 0) {
        downloadLogger.trace { "no periods found, sending back the preferredBitrate" }
    }
    return preferredBitrate
}

/**
 * Scans every track in every group. Because the comparison is strictly less-than, a tie keeps the
 * track found first. An empty array returns the preferred value.
 */
internal fun getClosesBitrateInTrackGroupFor(
    preferredBitrate: Int,
    trackGroupArray: TrackGroupArray
): Int {
    var totalDifferences = Int.MAX_VALUE
    var closesBitrate = preferredBitrate
    for (groupIndex in 0 until trackGroupArray.length) {
        val trackGroup = trackGroupArray.get(groupIndex)
        for (trackIndex in 0 until trackGroup.length) {
            val trackFormat = trackGroup.getFormat(trackIndex)
            val difference = abs(trackFormat.bitrate - preferredBitrate)
            if (difference < totalDifferences) {
                totalDifferences = difference
                closesBitrate = trackFormat.bitrate
            }
        }
    }
    return closesBitrate
}

/**
 * Adds audio tracks for each preferred language code. An empty preference list passes no
 * languages.
 */
internal fun addAudioStreams(
    request: DownloadRequest,
    downloadHelper: DownloadHelper
) {
    downloadHelper.addAudioLanguagesToSelection(*request.downloadStreamPreference.preferredAudioVariants
        .map { it.languageCode }
        .toTypedArray())
}

internal fun addTextStreams(request: DownloadRequest, downloadHelper: DownloadHelper) {
    // The leading true also selects text tracks whose language is undetermined, besides the listed
    // languages.
    downloadHelper.addTextLanguagesToSelection(true, *request.downloadStreamPreference.preferredTextVariants
        .map { it.languageCode }
        .toTypedArray())

}

/**
 * Trace-only dump of period 0's tracks for each renderer. Renderers with no track groups are
 * skipped.
 */
internal fun ExoDownloadManagerAdapter.printStreamInfo(downloadHelper: DownloadHelper) {
    downloadLogger.trace { "===== stream_info ====" }

    if (downloadHelper.periodCount <= 0) {
        downloadLogger.trace { "media has no periods." }
        return
    }
    val mappedTrackInfo = downloadHelper.getMappedTrackInfo(0)

    for (rendererIndex in 0 until mappedTrackInfo.rendererCount) {
        val rendererType = mappedTrackInfo.getRendererType(rendererIndex)
        val trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex)
        if (trackGroups.length == 0) {
            continue
        }
        printTrackGroupInfo(getRendererLabelFor(rendererType), trackGroups)

    }
    downloadLogger.trace { "===== stream_info-end ====" }

}

internal fun ExoDownloadManagerAdapter.printTrackGroupInfo(
    trackLabel: String,
    trackGroupArray: TrackGroupArray
) {
    if (trackGroupArray.isEmpty) {
        downloadLogger.trace { "$trackLabel: No Mapped Streams" }
        return
    }
    for (groupIndex in 0 until trackGroupArray.length) {
        val trackGroup = trackGroupArray.get(groupIndex)
        for (trackIndex in 0 until trackGroup.length) {
            val trackFormat = trackGroup.getFormat(trackIndex)
            downloadLogger.trace { "$trackLabel: ${Format.toLogString(trackFormat)}" }
        }
    }
}

/**
 * Track types not listed here log a warning and get the label "UNKNOWN".
 */
internal fun ExoDownloadManagerAdapter.getRendererLabelFor(rendererType: Int) =
    when (rendererType) {
        C.TRACK_TYPE_DEFAULT -> "DEFAULT"
        C.TRACK_TYPE_AUDIO -> "AUDIO"
        C.TRACK_TYPE_VIDEO -> "VIDEO"
        C.TRACK_TYPE_TEXT -> "TEXT"
        else -> {
            downloadLogger.warn { "Unsupported Track Type $rendererType" }
            "UNKNOWN"
        }
    }

/**
 * Runs on the IO dispatcher. It releases any helper already stored for this URL, builds and stores
 * a new one, then suspends until preparation completes.
 */
internal suspend fun ExoDownloadManagerAdapter.prepareContent(
    context: Context,
    request: DownloadRequest
): DownloadHelper =
    withContext(Dispatchers.IO) {
        disposeDownloadHelper(request)

        val downloadHelper = downloadHelperFor(context, request)
        return@withContext downloadHelper.prepareAsync()
    }

internal fun ExoDownloadManagerAdapter.disposeContent(request: DownloadRequest) =
    disposeDownloadHelper(request)

/**
 * Does nothing if no helper is stored for the URL. Otherwise it releases the helper and then
 * removes its map entry, so a released helper is not looked up again.
 */
internal fun ExoDownloadManagerAdapter.disposeDownloadHelper(request: DownloadRequest) {
    preparedDownloadHelpers[request.mediaURL]?.run {
        downloadLogger.trace { "disposing helper ${request.mediaURL}" }
        release()
        preparedDownloadHelpers.remove(request.mediaURL)
    }
}
