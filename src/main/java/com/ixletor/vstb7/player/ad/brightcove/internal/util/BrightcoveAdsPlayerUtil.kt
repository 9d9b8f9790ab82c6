/*
 * Downloads and parses a VMAP document and WebVTT thumbnail metadata, returning a pair of results
 * and error. The results are a triple of manifest URL, ad cue points and thumbnail metadata. The
 * parallel variant is given both URIs and runs the two downloads at once, while the sequential
 * variant reads the WebVTT URL from the parsed VMAP. In both, a VMAP error returns a null triple
 * with that error. A missing WebVTT URL or a failed thumbnail parse still returns the VMAP data
 * with no error.
 */
package com.ixletor.vstb7.player.ad.brightcove.internal.util

import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.ad.brightcove.defaultPlayerLogger
import com.ixletor.vstb7.player.ad.brightcove.internal.vmap.util.downloadAndParseVMAPContent
import com.ixletor.vstb7.player.ad.brightcove.model.BrightcoveAdCuePoint
import com.ixletor.vstb7.util.WebVTTThumbnailMetadata
import com.ixletor.vstb7.util.WebVTTThumbnailMetadataParser
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

internal suspend fun handleVMAPAndWebVTTParallelDownloads(
    vmapContentURI: String,
    webVTTContentURI: String,
    logger: Logger = defaultPlayerLogger
): Pair<Triple<String?, List<BrightcoveAdCuePoint>?, List<WebVTTThumbnailMetadata>?>?, Error?> =
    coroutineScope {

        // Both tasks start before either is awaited, so the downloads overlap.
        val adsResponseTask = async { WebVTTThumbnailMetadataParser.downloadAndParseWebVTTContent(webVTTContentURI) }
        val vmapContentTask = async { downloadAndParseVMAPContent(vmapContentURI) }

        val adsMetadataResult = adsResponseTask.await()
        val vmapContentResult = vmapContentTask.await()

        // A thumbnail error is only logged; the triple is still returned with whatever metadata
        // the parser produced.
        adsMetadataResult.second?.let {
            logger.error { it.toString() }
        }

        // A VMAP error ends the call with a null triple and that error.
        vmapContentResult.second?.let {
            logger.error { it.toString() }
            return@coroutineScope Pair(null, it)
        }

        // Safe calls turn a missing VMAP parse result into null entries in the triple rather than
        // an error.
        val manifestUrl = vmapContentResult.first?.first?.contentURI
        val adCuePoints = vmapContentResult.first?.second
        val adsMetadata = adsMetadataResult.first

        return@coroutineScope Pair(
            Triple(manifestUrl, adCuePoints, adsMetadata),
            null
        )
    }

internal suspend fun handleVMAPAndWebVTTSequentialDownloads(
    vmapContentURI: String,
    logger: Logger = defaultPlayerLogger
): Pair<Triple<String?, List<BrightcoveAdCuePoint>?, List<WebVTTThumbnailMetadata>?>?, Error?> =
    coroutineScope {

        // Awaited at once, so the VMAP must finish before the thumbnail URL can be read.
        val vmapContentTask = async { downloadAndParseVMAPContent(vmapContentURI) }
        val vmapContentResult = vmapContentTask.await()

        vmapContentResult.second?.let {
            logger.error { it.toString() }
            return@coroutineScope Pair(null, it)
        }

        val manifestUrl = vmapContentResult.first?.first?.contentURI
        val adCuePoints = vmapContentResult.first?.second
        // Without a thumbnail URL in the VMAP, the cue points are returned with null thumbnail
        // metadata.
        val webVTTContentUrl = vmapContentResult.first?.first?.thumbnail?.url
            ?: return@coroutineScope Pair(
                Triple(manifestUrl, adCuePoints, null),
                null
            )

        val adsResponseTask =
            async { WebVTTThumbnailMetadataParser.downloadAndParseWebVTTContent(webVTTContentUrl) }

        val adsMetadataResult = adsResponseTask.await()

        // Only the metadata part of the result is read here; its error part is not logged or
        // returned.
        val adsMetadata = adsMetadataResult.first

        return@coroutineScope Pair(
            Triple(manifestUrl, adCuePoints, adsMetadata),
            null
        )
    }
