/*
 * Presents a media3 download as the app's Download. Id, URL and progress are read live from the
 * wrapped download. The request's data bytes are parsed once, at construction, as UTF-8 JSON, and
 * the key set ID and app metadata come from that parsed object.
 */
package com.ixletor.vstb7.player.offline.internal.exo

import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.offline.Download
import com.ixletor.vstb7.player.offline.model.DownloadState
import com.ixletor.vstb7.util.decodeBase64
import androidx.media3.exoplayer.offline.Download as ExoDownload
import org.json.JSONException
import org.json.JSONObject

internal class ExoDownloadAdapter(
    internal val download: ExoDownload,
    log: Logger? = null
) : Download {

    /**
     * If parsing fails, the error is logged when a logger was given and the object stays null, so
     * keySetID and metadata fall back to their defaults.
     */
    private val metadataJSON: JSONObject? = try {
        JSONObject(String(download.request.data, Charsets.UTF_8))
    } catch (ex: JSONException) {
        log?.error { "Download parsing failed: $ex" }
        null
    }
    override val id: String
        get() = download.request.id
    val keySetID: ByteArray
        get() {
            // An empty array comes back when parsing failed or when decoding yields null.
            return metadataJSON?.optString(OFFLINE_KEYSET, "")?.decodeBase64() ?: ByteArray(0)
        }
    override val mediaURL: String
        get() = download.request.uri.toString()
    override val metadata: String
        get() = metadataJSON?.getString(APP_METADATA) ?: ""
    override val progressPercent: Float
        get() = download.percentDownloaded
    /**
     * Held only by this adapter and starts at 0; nothing here reads it from the request data.
     */
    override var expiration: Long = 0L
    override val state: DownloadState
        get() {
            // The restarting code 7 is folded into QUEUED, and any unlisted code becomes STALE.
            return when (download.state) {
                0 -> DownloadState.QUEUED
                1 -> DownloadState.PAUSED
                2 -> DownloadState.DOWNLOADING
                3 -> DownloadState.COMPLETED
                4 -> DownloadState.FAILED
                5 -> DownloadState.REMOVING
                // A restarting download is reported as queued
                7 -> DownloadState.QUEUED
                else -> DownloadState.STALE
            }
        }

    /**
     * Built from the getters, so state and progress reflect the wrapped download each time this is
     * called.
     */
    override fun toString(): String {
        return "id: $id, " +
                "mediaURL: $mediaURL, " +
                "state: $state, " +
                "progress: $progressPercent, " +
                "metadata: $metadata, " +
                "expiration: $expiration"
    }
}
