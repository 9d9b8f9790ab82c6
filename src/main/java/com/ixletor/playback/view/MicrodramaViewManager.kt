/*
 * Bridges a native Compose short-video feed into React Native as the "MicrodramaView" component.
 * Each ComposeView the manager creates gets two snapshot states, one for content and one for
 * config, and both are registered in weak maps keyed by the view. The "config" and "data" props
 * turn their ReadableMap into a JSON string, parse it into payload classes, convert those to feed
 * models and write them into that view's states, which recomposes the view. The feed renders
 * nothing until the first data write lands. Callbacks from the feed become WritableMaps that
 * RCTEventEmitter sends to JS with the view's id, under the bubbling event names the manager
 * exports.
 */
package com.ixletor.playback.view

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.ComposeView

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp
import com.facebook.react.uimanager.events.RCTEventEmitter
import com.ixletor.model.MicrodramaConfigPayload
import com.ixletor.model.MicrodramaContentDataPayload
import com.ixletor.ConversionUtils
import com.ixletor.playback.toAction
import com.ixletor.playback.toImageProvider
import com.ixletor.playback.toPlayerMediaType
import com.ixletor.playback.toPlayerMediaTypeJS
import com.ixletor.playback.toPlayerStateJS
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.player.model.MediaType
import com.ixletor.vstb7.shorts.MicroDramaView
import com.ixletor.vstb7.shorts.internal.model.ImageMetadata
import com.ixletor.vstb7.shorts.logger
import com.ixletor.vstb7.shorts.model.Action
import com.ixletor.vstb7.shorts.model.EndBehavior
import com.ixletor.vstb7.shorts.model.MicrodramaConfig
import com.ixletor.vstb7.shorts.model.MicrodramaContentData
import com.ixletor.vstb7.shorts.model.MicrodramaMetadata
import com.ixletor.vstb7.shorts.model.MicrodramaUserStatus
import com.ixletor.vstb7.shorts.model.MicrodramaVideo
import com.ixletor.vstb7.shorts.model.PlaybackState
import com.ixletor.vstb7.shorts.model.PlaybackStats
import com.ixletor.vstb7.shorts.model.UiFlags

private const val ERROR = "error"
private const val MEDIA_TYPE = "mediaType"
private const val PHASED_REGISTRATION_NAMES = "phasedRegistrationNames"
private const val MEDIA_URL = "mediaUrl"
private const val PLAYBACK_STATS = "playbackStats"
private const val PLAYBACK_STATE = "playbackState"
private const val IS_ENTITLED_TO_PLAY = "isEntitledToPlay"
private const val IS_FAVOURITE = "isFavorite"
private const val EPISODE_NUMBER = "episodeNumber"
private const val ACTION = "action"
private const val PAUSE = "pause"
private const val REPEAT = "repeat"
private const val CURRENT_POSITION_SEC = "currentPositionSec"
private const val CONTENT_DURATION_SEC = "contentDurationSec"

private const val ON_ERROR = "onError"
private const val ON_PLAYBACK_STATE_CHANGE = "onPlaybackStateChange"
private const val ON_FAVORITE_TOGGLE = "onFavoriteToggle"
private const val ON_EPISODE_CHANGE = "onEpisodeChange"
private const val ON_REQUIRE_ENTITLEMENT = "onRequireEntitlement"
private const val ON_SHOW_RECOMMENDATION = "onShowRecommendation"
private const val ON_SHARE_BUTTON_PRESSED = "onShareButtonPressed"
private const val ON_BACK_BUTTON_PRESSED = "onBackButtonPressed"
private const val SWIPE = "swipe"

private const val WATCHED_DURATION_SEC = "watchedDurationSec"
private const val PLAYBACK_STARTED_TIME_SEC = "playbackStartedTimeSec"
private const val BUBBLED = "bubbled"
private const val MICRO_DRAMA_VIDEO = "microdramaVideo"

/**
 * Custom native view for Microdrama feature.
 * Essentially renders MicroDramaView composable.
 */
internal class MicrodramaViewManager : SimpleViewManager<ComposeView>() {
    /**
     * getName returns this name, and JS must ask for the native component under exactly the same
     * string or the view is not found.
     */
    companion object {
        private const val COMPONENT_NAME = "MicrodramaView"
    }

    /**
     * Each createViewInstance overwrites this field and the context below. The event callbacks
     * use the ComposeView they were created with, so each event carries that view's id.
     */
    private lateinit var view: ComposeView
    /**
     * Like view, this is overwritten on each createViewInstance; the event senders receive their
     * context as an argument instead of reading this field.
     */
    private lateinit var context: ReactContext
    /**
     * Every "data" prop replaces this list, whichever view sent it; a payload without a videos
     * list leaves it empty.
     */
    private var microdramaVideos: MutableList<MicrodramaVideo> = mutableListOf()
    /**
     * Holds the config payload that setConfig parsed most recently, from whichever view sent it.
     */
    private var microdramaConfigPayload: MicrodramaConfigPayload? = null
    /**
     * Holds the data payload parsed most recently; buildMicrodramaMetadata and
     * buildMicrodramaUserStatus read it, so it has to be assigned before they run.
     */
    private var microdramaContentDataPayload: MicrodramaContentDataPayload? = null
    /**
     * These lateinit fields are only assigned from the "data" prop. A view's content is handed to
     * it only once both have been assigned.
     */
    private lateinit var metadata: MicrodramaMetadata
    private lateinit var userStatus: MicrodramaUserStatus
    /** Each view's content as snapshot state, so a "data" update recomposes only that view. */
    private val contentDataOfView = java.util.WeakHashMap<ComposeView, MutableState<MicrodramaContentData?>>()
    /** Each view's config, from its "config" prop, as snapshot state. */
    private val configOfView = java.util.WeakHashMap<ComposeView, MutableState<MicrodramaConfig>>()


    /**
     * The created view and its context are kept as fields. The event senders target the JS side
     * through this context and the view that they were created with.
     */
    override fun createViewInstance(context: ThemedReactContext): ComposeView {
        // createComposeView registers this view's content and config states before it returns, so
        // the props applied afterwards can find them in the weak maps.
        val view = createComposeView(context)
        this.view = view
        this.context = context
        return view
    }

    override fun getName(): String {
        return COMPONENT_NAME
    }

    /**
     * Parses the map into a MicrodramaConfigPayload and writes the converted config into this
     * view's state. If readableToMap returns null the whole update is skipped, and a view with no
     * registered state is passed over by the safe call.
     */
    @ReactProp(name = "config")
    fun setConfig(view: ComposeView?, config: ReadableMap) {
        val rawJson = with(ConversionUtils) { config.readableToMap() }
        rawJson?.let {
            // The JSON string round trip lets ConversionUtils fill the payload class; the shared
            // field is set before it is converted for this view.
            microdramaConfigPayload = ConversionUtils.toNativeObject(ConversionUtils.toJsonString(it), MicrodramaConfigPayload::class.java)
            view?.let { composeView -> configOfView[composeView]?.value = microdramaConfigPayload.toMicrodramaConfig() }
        }
    }

    /**
     * Parses the map into a MicrodramaContentDataPayload, rebuilds the video list, metadata and
     * user status, and pushes them as one MicrodramaContentData into this view's state. If
     * readableToMap returns null, nothing changes.
     */
    @ReactProp(name = "data")
    fun setMicrodramaData(view: ComposeView?, videos: ReadableMap) {
        val rawJson = with(ConversionUtils) { videos.readableToMap() }
        rawJson?.let {
            microdramaContentDataPayload =
                ConversionUtils.toNativeObject(ConversionUtils.toJsonString(it), MicrodramaContentDataPayload::class.java)
            // Each video payload becomes a MicrodramaVideo. A missing mediaType falls back to HLS,
            // so a video with a mediaUrl and episodeNumber 3 but no mediaType plays as HLS.
            microdramaVideos = (microdramaContentDataPayload?.videos?.map { videoPayload ->
                MicrodramaVideo(
                    videoPayload.mediaUrl,
                    videoPayload.episodeNumber,
                    videoPayload.mediaType?.let { toPlayerMediaType(it) } ?: MediaType.HLS,
                    videoPayload.isEntitledToPlay
                )
            } ?: mutableListOf()) as MutableList<MicrodramaVideo>
            // Both builders must run before the check below. When the payload is null they assign
            // nothing, and any values from an earlier call stay in place.
            buildMicrodramaMetadata()
            buildMicrodramaUserStatus()
            // If the first call has a null payload, neither lateinit is assigned, nothing is
            // pushed and the view stays blank.
            if (view != null && ::metadata.isInitialized && ::userStatus.isInitialized) {
                contentDataOfView[view]?.value = MicrodramaContentData(microdramaVideos, metadata, userStatus)
            }
        }
    }

    /**
     * Copies the payload metadata field by field into MicrodramaMetadata; only the image provider
     * is converted, through toImageProvider.
     */
    private fun buildMicrodramaMetadata() {
        this.microdramaContentDataPayload?.let { payload ->
            this.metadata = MicrodramaMetadata(
                id = payload.metadata.id,
                title = payload.metadata.title,
                localizedTitles = payload.metadata.localizedTitles,
                description = payload.metadata.description,
                localizedDescriptions = payload.metadata.localizedDescriptions,
                totalEpisodes = payload.metadata.totalEpisodes,
                imageMetadata = ImageMetadata(
                    cover = payload.metadata.imageMetadata.cover,
                    background = payload.metadata.imageMetadata.background,
                    imageProvider = toImageProvider(payload.metadata.imageMetadata.provider)
                )
            )
        }
    }

    /**
     * Only the favorite flag is carried over from the payload's user status.
     */
    private fun buildMicrodramaUserStatus() {
        this.microdramaContentDataPayload?.let { payload ->
            this.userStatus = MicrodramaUserStatus(
                isFavorite = payload.userStatus.isFavorite
            )
        }
    }

    /**
     * Uses the current activity as the view's context when one is attached and otherwise falls
     * back to the React context.
     */
    private fun createComposeView(context: ThemedReactContext): ComposeView {
        val currentActivity = context.currentActivity

        return (if (currentActivity != null) ComposeView(currentActivity) else ComposeView(context)).apply {
            val view = this
            // This content shows the data that the "data" prop last set on this view.
            val contentData = mutableStateOf<MicrodramaContentData?>(null).also { contentDataOfView[view] = it }
            // Starts from the MicrodramaConfig defaults until a "config" prop arrives for this
            // view.
            val config = mutableStateOf(MicrodramaConfig()).also { configOfView[view] = it }
            setContent {
                // Reading both state values inside setContent makes this composition track them,
                // so a prop write recomposes only this view. While content is null, nothing is
                // composed.
                contentData.value?.let { data -> MaterialTheme {
                    // Each feed callback sends its matching event with this view and the context
                    // it was created with, then writes a trace log.
                    MicroDramaView(
                        data = data,
                        config = config.value,
                        configure = {
                            onEpisodeChange = { video ->
                                sendClickEventEpisodeChange(context, view, video)
                                logger.trace { "$$$ Episode changed to ${video.mediaUrl}" }
                            }
                            onPlaybackStateChange = { state, stats, video ->
                                sendClickEventPlaybackStateChange(context, view, state, stats, video)
                                logger.trace { "$$$ Playback state: $state, Stats: $stats, $video" }
                            }
                            onBackButtonPressed = {
                                sendClickEventBackButtonPressed(context, view)
                                logger.trace { "$$$ back button clicked" }
                            }
                            onShareButtonPressed = {
                                sendClickEventShareButtonPressed(context, view)
                                logger.trace { "$$$ share button clicked" }
                            }
                            onFavoriteToggle = { isFavorite ->
                                sendClickEventFavouriteChange(context, view, isFavorite)
                                logger.trace { "$$$ Favorite toggled: $isFavorite" }
                            }
                            onRequireEntitlement = { action ->
                                sendClickEventRequireEntitlement(context, view, action)
                                logger.trace { "$$$ Prompt subscription UI" }
                            }
                            onShowRecommendation = { action ->
                                sendClickEventShowRecommendation(context, view, action)
                                logger.trace { "$$$ Prompt subscription UI" }
                            }
                            onError = { error, video ->
                                sendClickEventError(context, view, error, video)
                                logger.trace { "$$$ Playback error: $error, $video" }
                            }
                        }
                    )
                } }
            }
        }
    }

    /**
     * Each key has to equal the event name passed to receiveEvent, and the bubbled name is the JS
     * prop that receives it. Renaming only one side stops that event from being delivered.
     */
    override fun getExportedCustomBubblingEventTypeConstants(): Map<String, Any> {
        return mapOf(
            "onEpisodeChange" to mapOf(
                "phasedRegistrationNames" to mapOf(
                    "bubbled" to "onEpisodeChange"
                )
            ),

            "onFavoriteToggle" to mapOf(
                "phasedRegistrationNames" to mapOf(
                    "bubbled" to "onFavoriteToggle"
                )
            ),
            "onRequireEntitlement" to mapOf(
                "phasedRegistrationNames" to mapOf(
                    "bubbled" to "onRequireEntitlement"
                )
            ),
            "onShowRecommendation" to mapOf(
                "phasedRegistrationNames" to mapOf(
                    "bubbled" to "onShowRecommendation"
                )
            ),
            "onBackButtonPressed" to mapOf(
                "phasedRegistrationNames" to mapOf(
                    "bubbled" to "onBackButtonPressed"
                )
            ),
            "onShareButtonPressed" to mapOf(
                "phasedRegistrationNames" to mapOf(
                    "bubbled" to "onShareButtonPressed"
                )
            ),
            "onError" to mapOf(
                "phasedRegistrationNames" to mapOf(
                    "bubbled" to "onError"
                )
            ),
            "onPlaybackStateChange" to mapOf(
                "phasedRegistrationNames" to mapOf(
                    "bubbled" to "onPlaybackStateChange",
                )
            ),
        )
    }

    /**
     * Sends the new episode nested under microdramaVideo. A null mediaType is reported as HLS, the
     * same default used when the data prop is parsed.
     */
    private fun sendClickEventEpisodeChange(
        context: ReactContext,
        view: ComposeView,
        video: MicrodramaVideo
    ) {
        val episodeChangeEvent: WritableMap = Arguments.createMap()
        episodeChangeEvent.putString("mediaUrl", video.mediaUrl)
        episodeChangeEvent.putInt("episodeNumber", video.episodeNumber)
        episodeChangeEvent.putBoolean("isEntitledToPlay", video.isEntitledToPlay)
        episodeChangeEvent.putString("mediaType", toPlayerMediaTypeJS(video.mediaType ?: MediaType.HLS))
        val params = Arguments.createMap().apply {
            putMap("microdramaVideo", episodeChangeEvent)
        }
        // The event goes to the JS component whose native tag equals view.id.
        context.getJSModule(RCTEventEmitter::class.java)
            .receiveEvent(view.id, "onEpisodeChange", params)
    }

    /**
     * Sends the playback state as a string from toPlayerStateJS, along with the playback stats and
     * the video they belong to.
     */
    private fun sendClickEventPlaybackStateChange(
        context: ReactContext,
        view: ComposeView,
        state: PlaybackState,
        stats: PlaybackStats,
        video: MicrodramaVideo
    ) {
        val playbackStatsEvent = Arguments.createMap().apply {
            // putInt takes an Int, so each stat is narrowed with toInt(), which drops any
            // fractional part; 12.9 seconds, for example, is sent as 12.
            putInt("contentDurationSec", stats.contentDurationSec.toInt())
            putInt("watchedDurationSec", stats.watchedDurationSec.toInt())
            putInt("playbackStartedTimeSec", stats.playbackStartedTimeSec.toInt())
            putInt("currentPositionSec", stats.currentPositionSec.toInt())
        }
        // The video is built in the same shape as in the episode change event, so JS reads
        // microdramaVideo the same way in both.
        val episodeChangeEvent: WritableMap = Arguments.createMap()
        episodeChangeEvent.putString("mediaUrl", video.mediaUrl)
        episodeChangeEvent.putInt("episodeNumber", video.episodeNumber)
        episodeChangeEvent.putBoolean("isEntitledToPlay", video.isEntitledToPlay)
        episodeChangeEvent.putString("mediaType", toPlayerMediaTypeJS(video.mediaType ?: MediaType.HLS))
        val params = Arguments.createMap().apply {
            putString("playbackState", toPlayerStateJS(state))
            putMap("playbackStats", playbackStatsEvent)
            putMap("microdramaVideo", episodeChangeEvent)
        }
        context.getJSModule(RCTEventEmitter::class.java)
            .receiveEvent(view.id, "onPlaybackStateChange", params)
    }

    /**
     * Back and share events carry an empty map, so JS learns only that the button was pressed.
     */
    private fun sendClickEventBackButtonPressed(context: ReactContext, view: ComposeView) {
        val params = Arguments.createMap().apply {
        }
        context.getJSModule(RCTEventEmitter::class.java)
            .receiveEvent(view.id, "onBackButtonPressed", params)
    }

    private fun sendClickEventShareButtonPressed(context: ReactContext, view: ComposeView) {
        val params = Arguments.createMap().apply {
        }
        context.getJSModule(RCTEventEmitter::class.java)
            .receiveEvent(view.id, "onShareButtonPressed", params)
    }

    /**
     * The key sent is isFavorite, so JS reads that spelling whatever the parameter is called.
     */
    private fun sendClickEventFavouriteChange(context: ReactContext, view: ComposeView, isFavourite: Boolean) {
        val params = Arguments.createMap().apply {
            putBoolean("isFavorite", isFavourite)
        }
        context.getJSModule(RCTEventEmitter::class.java)
            .receiveEvent(view.id, "onFavoriteToggle", params)
    }

    /**
     * toAction turns the possibly null Action into a string; recommendation events use the same
     * conversion.
     */
    private fun sendClickEventRequireEntitlement(context: ReactContext, view: ComposeView, action: Action?) {
        val params = Arguments.createMap().apply {
            putString("action", toAction(action))
        }
        context.getJSModule(RCTEventEmitter::class.java)
            .receiveEvent(view.id, "onRequireEntitlement", params)
    }

    /**
     * Sends the same payload shape as onRequireEntitlement; only the event name differs.
     */
    private fun sendClickEventShowRecommendation(
        context: ReactContext,
        view: ComposeView,
        action: Action?
    ) {
        val params = Arguments.createMap().apply {
            putString("action", toAction(action))
        }
        context.getJSModule(RCTEventEmitter::class.java)
            .receiveEvent(view.id, "onShowRecommendation", params)
    }

    /**
     * Converts the error with ConversionUtils.toErrorJS and sends it together with the video the
     * feed passed along, nested as in the other video events.
     */
    private fun sendClickEventError(
        context: ReactContext,
        view: ComposeView,
        error: Error,
        video: MicrodramaVideo
    ) {
        val episodeChangeEvent: WritableMap = Arguments.createMap()
        episodeChangeEvent.putString("mediaUrl", video.mediaUrl)
        episodeChangeEvent.putInt("episodeNumber", video.episodeNumber)
        episodeChangeEvent.putBoolean("isEntitledToPlay", video.isEntitledToPlay)
        episodeChangeEvent.putString("mediaType", toPlayerMediaTypeJS(video.mediaType ?: MediaType.HLS))
        val params = Arguments.createMap().apply {
            putMap("error", ConversionUtils.toErrorJS(error))
            putMap("microdramaVideo", episodeChangeEvent)
        }
        context.getJSModule(RCTEventEmitter::class.java)
            .receiveEvent(view.id, "onError", params)
    }

    /**
     * A field that the payload leaves out keeps MicrodramaConfig's default. The theme keeps its
     * default: nothing in the feed reads it, and its font is a name where the view takes a
     * typography.
     */
    private fun MicrodramaConfigPayload?.toMicrodramaConfig(): MicrodramaConfig {
        // A null payload returns these defaults whole. Otherwise each absent field falls back to
        // the matching default, so a null autoHideDelayMs keeps defaults.autoHideDelayMs while an
        // initialEpisodeIndex of 2 is used as given. endBehavior is the exception: an absent value
        // goes through toEndBehaviour and becomes SWIPE.
        val defaults = MicrodramaConfig()
        return this?.let { payload ->
            MicrodramaConfig(
                endBehavior = payload.endBehaviour.toEndBehaviour(),
                autoHideDelayMs = payload.autoHideDelayMs ?: defaults.autoHideDelayMs,
                initialEpisodeIndex = payload.initialEpisodeIndex ?: defaults.initialEpisodeIndex,
                uiFlags = UiFlags(
                    showEpisodeSelector = payload.uiFlags?.showEpisodeSelector ?: defaults.uiFlags.showEpisodeSelector,
                    showProgressBar = payload.uiFlags?.showProgressBar ?: defaults.uiFlags.showProgressBar
                )
            )
        } ?: defaults
    }

    /**
     * Matching is exact and case-sensitive: "repeat" gives REPEAT and "pause" gives PAUSE, while
     * null, "Repeat" or any other string gives SWIPE.
     */
    private fun String?.toEndBehaviour(): EndBehavior {
        return when (this) {
            "repeat" -> EndBehavior.REPEAT
            "pause" -> EndBehavior.PAUSE
            else -> EndBehavior.SWIPE
        }
    }
}
