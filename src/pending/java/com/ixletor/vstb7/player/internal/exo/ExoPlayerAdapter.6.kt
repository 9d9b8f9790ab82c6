package com.ixletor.vstb7.player.internal.exo

import android.content.Context
import android.os.Handler
import android.view.View
import android.widget.FrameLayout

import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.session.MediaSession
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.SubtitleView
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.AudioLanguageInfo
import com.ixletor.vstb7.player.MediaPlaylistControllable
import com.ixletor.vstb7.player.MediaPlaylistItem
import com.ixletor.vstb7.player.PlayerAdapter
import com.ixletor.vstb7.player.info.playback.StreamInformation
import com.ixletor.vstb7.player.info.playback.StreamStartUpTimeData
import com.ixletor.vstb7.player.internal.exo.playlist.ExoPlayerMediaPlaylistAdapter
import com.ixletor.vstb7.player.internal.exo.text.ExoCaptionSettingsSelector
import com.ixletor.vstb7.player.internal.exo.util.getDroppedToKeyframeCount
import com.ixletor.vstb7.player.internal.exo.util.getVideoFrameProcessingOffsetAverage
import com.ixletor.vstb7.player.internal.exo.util.toExoTrackType
import com.ixletor.vstb7.player.internal.exo.util.buildTrackVariantInfo
import com.ixletor.vstb7.player.model.PlaybackProperties
import com.ixletor.vstb7.player.model.ResizeMode
import com.ixletor.vstb7.player.model.TrackVariantInfo
import com.ixletor.vstb7.player.text.CaptionSettingsSelector

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Adapter that wraps the ExoPlayer instance: it answers the playback, track, volume,
// playlist and view queries, and forwards playlist calls and active-track and cue
// point updates.
internal class ExoPlayerAdapter : PlayerAdapter, MediaPlaylistControllable {
    internal lateinit var adaptedPlayerScope: CoroutineScope
        private set

    internal lateinit var appContext: Context
        private set

    internal var exoPlayer: ExoPlayer? = null

    override var playbackProperties: PlaybackProperties? = null

    internal lateinit var listener: PlayerAdapter.Listener
        private set

    override var repeatPlaybackOnStreamEnd: Boolean = false

    // Parent rendering frame holding the view used to draw the actual video and the surface
    private var exoRenderingFrame: FrameLayout? = null;

    private var adPlayerViews: List<FrameLayout>? = null

    // The actual view ExoPlayer is rendering into
    internal var exoRenderingView: View? = null

    private lateinit var exoPlayerMediaPlaylistAdapter: ExoPlayerMediaPlaylistAdapter

    internal var aspectRatioFrameLayout: AspectRatioFrameLayout? = null

    private var exoSubtitleView: SubtitleView? = null
    private var exoCaptionSettingsSelector: ExoCaptionSettingsSelector? = null

    override val captionSettingSelector: CaptionSettingsSelector?
        get() = exoCaptionSettingsSelector


    override var streamId: String? = null

    internal lateinit var adapterLogger: Logger
        private set

    internal lateinit var contentURL: String
        private set

    private var mediaSession: MediaSession? = null

    internal var streamInformation: StreamInformation? = null

    internal lateinit var exoUIHandler: Handler
        private set

    internal var exoRenderingFrameParent: FrameLayout? = null

    var streamStartUpTimeData: StreamStartUpTimeData? = null

    // Track variants currently selected for playback, per track type
    private lateinit var currentPlayingTracks: MutableMap<TrackVariantInfo.Type, TrackVariantInfo>

    private lateinit var exoTrackSelector: DefaultTrackSelector

    /**
     * Returns the view where video/subtitle are placed.
     */
    override fun getPlayerView(): FrameLayout? {
        return exoRenderingFrame
    }

    /**
     * Returns the view where subtitle are placed.
     */
    override fun getSubtitleView(): FrameLayout? {
        return exoSubtitleView
    }

    override fun getAdPlayerViews(): List<FrameLayout>? {
        return adPlayerViews
    }
    override fun getMediaSession(): MediaSession? {
        return mediaSession
    }

    override fun getRawPlayer(): Any? {
        return exoPlayer
    }


    override fun addMediaPlaylistItem(mediaPlaylistItem: MediaPlaylistItem) {
        exoPlayerMediaPlaylistAdapter.addMediaPlaylistItem(mediaPlaylistItem)

    }

    override fun addMediaPlaylistItems(mediaPlaylistItems: List<MediaPlaylistItem>) {
        exoPlayerMediaPlaylistAdapter.addMediaPlaylistItems(mediaPlaylistItems)

    }

    override fun addMediaPlaylistItemAt(index: Int, mediaPlaylistItem: MediaPlaylistItem) {
        exoPlayerMediaPlaylistAdapter.addMediaPlaylistItemAt(index, mediaPlaylistItem)

    }

    override fun addMediaPlaylistItemsAt(index: Int, mediaPlaylistItems: List<MediaPlaylistItem>) {
        exoPlayerMediaPlaylistAdapter.addMediaPlaylistItemsAt(index, mediaPlaylistItems)

    }

    override fun clearMediaPlaylist() {
        exoPlayerMediaPlaylistAdapter.clearMediaPlaylist()
    }

    override fun getAllMediaPlaylistItems(): List<MediaPlaylistItem> {
        return exoPlayerMediaPlaylistAdapter.getAllMediaPlaylistItems()
    }

    override fun getCurrentMediaPlaylistItem(): MediaPlaylistItem? {
        return exoPlayerMediaPlaylistAdapter.getCurrentMediaPlaylistItem()
    }

    override fun getCurrentMediaPlaylistItemIndex(): Int {
        return exoPlayerMediaPlaylistAdapter.getCurrentMediaPlaylistItemIndex()

    }

    override fun getMediaPlaylistItemAt(index: Int): MediaPlaylistItem? {
        return exoPlayerMediaPlaylistAdapter.getMediaPlaylistItemAt(index)
    }

    override fun getMediaPlaylistItemCount(): Int {
        return exoPlayerMediaPlaylistAdapter.getMediaPlaylistItemCount()
    }

    override fun getPreviousMediaPlaylistItemIndex(): Int {
        return exoPlayerMediaPlaylistAdapter.getPreviousMediaPlaylistItemIndex()

    }

    override fun getNextMediaPlaylistItemIndex(): Int {
        return exoPlayerMediaPlaylistAdapter.getNextMediaPlaylistItemIndex()
    }

    /**
     * TEXT is read live from the player's current tracks, while every other type is answered from
     * the map kept by handleActiveTrackChanged. Before that map is first assigned, a non-TEXT
     * query throws.
     */
    override fun activeTrackVariant(type: TrackVariantInfo.Type): TrackVariantInfo {
        if (type == TrackVariantInfo.Type.TEXT) {
            // Stays NONE when there is no player, no selected supported text group, or no track in
            // that group that is both supported and selected.
            var captionsVariant: TrackVariantInfo = TrackVariantInfo.NONE;

            exoPlayer?.currentTracks?.let { tracks ->
                val exoTrackType = toExoTrackType(type)

                try {
                    val exoTracks = tracks.groups
                    // first() throws NoSuchElementException when no group matches; the catch below
                    // turns that into NONE. Only the first matching group is inspected.
                    exoTracks.first { exoTracks ->
                        exoTracks.isSelected && exoTracks.isSupported && exoTracks.type == exoTrackType
                    }.apply {
                        // Only the first track that is both supported and selected gives the
                        // variant; the loop stops there.
                        for (index in 0 until length) {
                            if (isTrackSupported(index) && isTrackSelected(index)) {
                                val format = getTrackFormat(index)
                                captionsVariant = buildTrackVariantInfo(type, format)
                                break
                            }
                        }
                    }
                } catch (ex: NoSuchElementException) {
                    // No selected text track group: captions stay NONE
                }
            }

            return captionsVariant
        }

        // For all other track types return content variants currently selected for playback.
        return currentPlayingTracks.getOrElse(type) { TrackVariantInfo.UNKNOWN }
    }

    override fun availableTrackVariants(type: TrackVariantInfo.Type): Array<TrackVariantInfo> {
        // Returns an empty array until the selector has mapped tracks. Every format of every group
        // of a matching renderer is listed, whether or not it is supported or selected.
        exoTrackSelector.currentMappedTrackInfo?.let { mappedTrackInfo ->
            val variantsSet = mutableSetOf<TrackVariantInfo>()
            val exoTrackType = toExoTrackType(type)
            for (i in 0 until mappedTrackInfo.rendererCount) {
                if (exoTrackType == mappedTrackInfo.getRendererType(i)) {
                    val rendererTrackGroups = mappedTrackInfo.getTrackGroups(i)
                    for (j in 0 until rendererTrackGroups.length) {
                        val trackGroup = rendererTrackGroups[j]
                        for (k in 0 until trackGroup.length) {
                            val format = trackGroup.getFormat(k)
                            val variant = buildTrackVariantInfo(type, format)
                            variantsSet.add(variant)
                        }
                    }
                }
            }

            // The set lists variants that compare equal only once, in the order they were first
            // found.
            return variantsSet.toTypedArray<TrackVariantInfo>().also { resultVariants ->
                adapterLogger.trace { "availableTrackVariants: $variantsSet" }
            }
        } ?: return emptyArray()
    }

    override fun availableMimeType(type: TrackVariantInfo.Type): Array<String> {
        val mimeTypes = mutableSetOf<String>()
        // Formats without a sample MIME type are skipped, so the array can be empty even when
        // tracks exist.
        exoTrackSelector.currentMappedTrackInfo?.let { mappedTrackInfo ->
            val exoTrackType = toExoTrackType(type)
            for (i in 0 until mappedTrackInfo.rendererCount) {
                if (exoTrackType == mappedTrackInfo.getRendererType(i)) {
                    val rendererTrackGroups = mappedTrackInfo.getTrackGroups(i)
                    for (j in 0 until rendererTrackGroups.length) {
                        val trackGroup = rendererTrackGroups[j]
                        for (k in 0 until trackGroup.length) {
                            val format = trackGroup.getFormat(k)
                            format.sampleMimeType?.let {
                                mimeTypes.add(it)
                            }
                        }
                    }
                }
            }
        }
        return mimeTypes.toTypedArray()
    }

    override fun getAvailableAudioLanguages(): List<AudioLanguageInfo> {
        // Extract available audio languages
        val mediaPlayLanguageList: List<AudioLanguageInfo> =
            availableTrackVariants(TrackVariantInfo.Type.AUDIO).mapNotNull { variant ->
                variant.languageCode
                    .takeIf { it.isNotBlank() && it != TrackVariantInfo.UNKNOWN.languageCode }
                    ?.let { AudioLanguageInfo(languageCode = it, roles = variant.roles) }
            }

        // Filter out duplicated languages with the same roles
        return mediaPlayLanguageList.distinctBy { s ->
            val roles = s.roles?.toSet() ?: emptySet()
            // Roles are compared as a set, so null and empty roles match and role order is
            // ignored. Example: ("en", [main]) twice gives one entry, but ("en", [main]) and
            // ("en", [commentary]) give two.
            s.languageCode to roles
        }

    }

    override fun getAvailableSubtitleLanguages(): List<String> {
        val subtitleLanguageSet = mutableSetOf<String>()
        // Takes every text group in the current tracks, selected or not. Tracks without a language
        // are skipped, and the set keeps each language once in first-seen order.
        exoPlayer?.let { exoPlayer ->
            exoPlayer.currentTracks.groups.forEach { group ->
                if (group.type == C.TRACK_TYPE_TEXT) {
                    val trackGroup = group.mediaTrackGroup
                    for (i in 0 until trackGroup.length) {
                        val trackFormat = trackGroup.getFormat(i)
                        trackFormat.language?.let {
                            subtitleLanguageSet.add(it)
                        }
                    }
                }
            }
        }

        return subtitleLanguageSet.toList()
    }

    override fun getPreferredMimeTypes(type: TrackVariantInfo.Type): Array<String>? {
        // Null when there is no player or for any type other than AUDIO or VIDEO.
        exoPlayer?.let { exoPlayer ->
            val trackSelectionParameters = exoPlayer.trackSelectionParameters
            return when (type) {
                TrackVariantInfo.Type.AUDIO -> trackSelectionParameters.preferredAudioMimeTypes.toTypedArray()
                TrackVariantInfo.Type.VIDEO -> trackSelectionParameters.preferredVideoMimeTypes.toTypedArray()
                else -> null
            }
        }
        return null
    }

    override fun getStreamInfo(): StreamInformation? {

        return streamInformation

    }

    override fun getResizeMode(): ResizeMode {

        // FIT is the fallback when no aspect-ratio layout is attached.
        return aspectRatioFrameLayout?.resizeMode?.let { it.toPlayerResizeMode() } ?: ResizeMode.FIT
    }

    @Throws(InterruptedException::class)
    override fun getPlaybackRate(): Float {
        // 1.0 is returned when there is no player, or when the off-thread read does not finish
        // within the wait below.
        var playbackSpeed = 1.0f
        exoPlayer?.let { exoPlayer ->
            if (Thread.currentThread() != exoPlayer.applicationLooper.thread) {
                // ExoPlayer has to be read on its application looper thread. From any other thread
                // the read is launched in adaptedPlayerScope and this thread blocks on the latch.
                // On the looper thread it reads directly instead.
                val latch = CountDownLatch(1)
                adaptedPlayerScope.launch {
                    try {
                        val playerPlaybackParameters = exoPlayer.playbackParameters
                        playbackSpeed = playerPlaybackParameters.speed
                    } finally {
                        latch.countDown()
                    }
                }
                // The result of await is ignored. After 5 seconds without a count-down, the
                // default value is returned.
                latch.await(5, TimeUnit.SECONDS)
            } else {
                playbackSpeed = exoPlayer.playbackParameters.speed
            }
        }
        return playbackSpeed
    }

    override fun getDeviceAudioVolume(): Int {

        var currentVolume = 0

        // 0 when there is no player, when the device-volume command is unavailable, or when the
        // off-thread read times out after 5 seconds.
        exoPlayer?.let { exoPlayer ->
            if (exoPlayer.isCommandAvailable(Player.COMMAND_GET_DEVICE_VOLUME)) {
                if (Thread.currentThread() != exoPlayer.applicationLooper.thread) {
                    val latch = CountDownLatch(1)
                    adaptedPlayerScope.launch {
                        try {
                            currentVolume = exoPlayer.deviceVolume
                        } finally {
                            latch.countDown()
                        }
                    }
                    latch.await(5, TimeUnit.SECONDS)
                } else {
                    currentVolume = exoPlayer.deviceVolume
                }
            }
        }

        return currentVolume
    }

    @Throws(InterruptedException::class)
    override fun getDeviceAudioMaxVolume(): Int {

        // 0 when there is no player, when the command is unavailable, or when the read times out,
        // so 0 does not always mean the device has no volume range.
        var maxVolume = 0

        exoPlayer?.let { exoPlayer ->
            if (exoPlayer.isCommandAvailable(Player.COMMAND_GET_DEVICE_VOLUME)) {
                if (Thread.currentThread() != exoPlayer.applicationLooper.thread) {
                    val latch = CountDownLatch(1)
                    adaptedPlayerScope.launch {
                        try {
                            val deviceInfo = exoPlayer.deviceInfo
                            maxVolume = deviceInfo.maxVolume
                        } finally {
                            latch.countDown()
                        }
                    }
                    latch.await(5, TimeUnit.SECONDS)
                } else {
                    val deviceInfo = exoPlayer.deviceInfo
                    maxVolume = deviceInfo.maxVolume
                }
            }
        }
        return maxVolume
    }

    override fun getAudioVolume(): Float {
        var currentVolume = 0f

        // 0f when there is no player, when command 22 is unavailable, or when the read times out.
        // Off the looper thread it uses the same launch-and-wait pattern as the other getters.
        exoPlayer?.let { exoPlayer ->
            if (exoPlayer.isCommandAvailable(22)) {
                if (Thread.currentThread() != exoPlayer.applicationLooper.thread) {
                    val latch = CountDownLatch(1)
                    adaptedPlayerScope.launch {
                        try {
                            currentVolume = exoPlayer.getVolume()
                        } finally {
                            latch.countDown()
                        }
                    }
                    latch.await(5, TimeUnit.SECONDS)
                } else {
                    currentVolume = exoPlayer.getVolume()
                }
            }
        }
        return currentVolume
    }

    internal fun getCurrentPlayerPosition(): Long {

        // 0 when there is no player, which looks the same as the start of the content.
        return exoPlayer?.currentPosition ?: 0L
    }

    override fun dispose() {

        releasePlayer()
    }

    internal fun getContentDuration(): Long {

        // 0 when there is no player. Otherwise this is the player's own value, which ExoPlayer
        // reports as C.TIME_UNSET while the duration is unknown.
        return exoPlayer?.contentDuration ?: 0
    }

    internal fun getBufferedPercentage(): Int {

        return exoPlayer?.bufferedPercentage ?: 0
    }

    internal fun getBufferedPosition(): Long {

        return exoPlayer?.bufferedPosition ?: 0
    }

    internal fun getDroppedToKeyframeCount(): Int {

        // -1 marks "no player", so it stays distinct from a real count of 0.
        return exoPlayer?.let { getDroppedToKeyframeCount(it) } ?: -1
    }

    internal fun getVideoFrameProcessingOffsetAverage(): Long {

        // -1 marks "no player", so it stays distinct from a real average of 0.
        return exoPlayer?.let { getVideoFrameProcessingOffsetAverage(it) } ?: -1

    }

    /**
     * Keeps one variant per type, and the latest call for a type replaces the earlier one.
     * activeTrackVariant returns UNKNOWN for a non-TEXT type that has not been reported yet.
     */
    internal fun handleActiveTrackChanged(newlySelectedTrackVariantInfo: TrackVariantInfo) {
        // Update active track.
        currentPlayingTracks[newlySelectedTrackVariantInfo.type] = newlySelectedTrackVariantInfo
    }



    internal fun handleCuePoints(adCuePoints: List<Long>) {
        // Forward the ad cue points to the listener as an auxiliary event
        listener.onAuxiliaryEvent(209, adCuePoints)
    }
}
