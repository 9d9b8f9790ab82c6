/*
 * Keeps one process-wide reporter that holds the video and ad analytics handles and a few session
 * facts, and turns player, ad and React-side events into analytics calls. buildConvivaAnalytics
 * creates the video analytics first and then the ad analytics tied to it, and convivaRecordMetrics
 * attaches the raw player. onContentPlaybackStart reads the React maps, sends content metadata and
 * stores the stream URL and viewer id, which reportAdStarted later reuses for ad metadata. Until
 * the handles exist, every report is a silent no-op through the safe calls, and release tears
 * everything down and drops the player id from the module's list.
 */
package com.ixletor

import android.content.Context
import app.analytics.AdAnalytics
import app.analytics.AdInsertionMode
import app.analytics.AdPlaybackMode
import app.analytics.AnalyticsHub
import app.analytics.ErrorSeverity
import app.analytics.PlaybackState2 as PlayerState
import app.analytics.VideoAnalytics
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReadableMap
import com.google.ads.interactivemedia.v3.api.AdsLoader
import com.ixletor.playback.QpNxgPlayerModule
import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.ad.AdContentTimePosition
import com.ixletor.vstb7.player.ad.AdInfo
import com.ixletor.vstb7.player.model.BufferingState
import com.ixletor.vstb7.player.model.PlaybackState

class QPNxgConvivaReporter {
    /**
     * Null until buildConvivaAnalytics or setVideoAnalytics runs, and release does not clear it,
     * so calls after release still reach the same object.
     */
    private var videoAnalytics: VideoAnalytics? = null
    /**
     * Can be replaced by buildConvivaAnalytics, setAdAnalytics, initAdVideoAnalytics or
     * initAdSession, whichever ran last; releasing it leaves the reference in place.
     */
    private var adAnalytics: AdAnalytics? = null
    /**
     * Overwritten by onContentPlaybackStart; reportAdStarted sends "NA" while it is null.
     */
    private var streamURL: String? = null
    /**
     * reportAdStarted falls back to "ANONYMOUS" when null, the same default onContentPlaybackStart
     * writes.
     */
    private var viewerId: String? = null
    /**
     * Starts true and only setLive changes it; onContentPlaybackStart computes its own flag and
     * leaves this one alone, so ad metadata can say live while content metadata says not live.
     */
    private var isLive = true

    companion object {
        /**
         * A single reporter shared by every caller and every player id.
         */
        private var INSTANCE: QPNxgConvivaReporter? = null

        /**
         * The first read skips the lock; the second read inside it lets a thread that waited reuse
         * the instance created by the one ahead of it.
         */
        fun getInstance() =
            INSTANCE ?: synchronized(QPNxgConvivaReporter::class.java) {
                INSTANCE ?: QPNxgConvivaReporter().also { INSTANCE = it }
            }
    }

    fun setLive(live: Boolean) {
        isLive = live
    }

    fun isLive(): Boolean {
        return isLive
    }

    fun setStreamURL(streamURL: String?) {
        this.streamURL = streamURL
    }

    fun getStreamURL(): String? {
        return streamURL
    }

    fun setViewerId(viewerId: String?) {
        this.viewerId = viewerId
    }

    fun getViewerId(): String? {
        return viewerId
    }

    fun initConviva(_context: Context, gatewayURL: String, customerKey: String) {
        // Always fails: the settings are never initialized
        throw UninitializedPropertyAccessException("lateinit property settings has not been initialized")
    }

    /**
     * Playback end is reported before anything is released, and ad analytics are released before
     * the video analytics they were built from, then the hub, then the registry entry.
     */
    fun release(playerId: Int) {
        videoAnalytics?.reportPlaybackEnded()
        releaseAdAnalytics()
        videoAnalytics?.release()
        AnalyticsHub.release()
        QpNxgPlayerModule.getConvivaReporterList().remove(playerId);
    }

    /**
     * The ad analytics are built from the video analytics just created, so the two lines cannot
     * swap.
     */
    fun buildConvivaAnalytics(context: Context) {
        videoAnalytics = AnalyticsHub.buildVideoAnalytics(context)
        adAnalytics = AnalyticsHub.buildAdAnalytics(context,videoAnalytics)
    }

    /**
     * Null when no player is registered under this id; callers here treat that as "not playing an
     * ad".
     */
    fun getPlayer(playerId: Int): Player? {
        return QpNxgPlayerModule.playerFor(playerId);
    }

    /**
     * An unknown id passes null through to setPlayer.
     */
    fun convivaRecordMetrics(playerId: Int) {
        val player = QpNxgPlayerModule.playerFor(playerId);
        videoAnalytics?.setPlayer(player?.rawPlayer)
    }

    /**
     * On STOPPING the session is released first and the ad state is still reported afterwards. The
     * state is cast to PlaybackState only on the ad branch. For example, PAUSED with buffering
     * ACTIVE becomes LOADING and is sent as BUFFERING.
     */
    fun onStateChange(playbackState: Any, bufferingState: BufferingState, currentPlayerId: Int) {
        if (playbackState == PlaybackState.STOPPING) {
            release(currentPlayerId)
        }
        val player = getPlayer(currentPlayerId);
        if (player != null && player.isPlayingAd) {
            var state = playbackState as PlaybackState
            // Buffering during an ad is reported as loading
            if (bufferingState == BufferingState.ACTIVE) {
                state = PlaybackState.LOADING
            }
            // The ad analytics receive the mapped state; content playback state is not sent from
            // here.
            adAnalytics?.setPlaybackState(
                "Conviva.playback_state",
                getConvivaPlaybackState(state)
            )
        }
    }

    /**
     * Fixed to content-mode, server-side insertion whatever ad is about to play.
     */
    fun reportAdBreakStarted() {
        videoAnalytics?.reportAdBreakStarted(
            AdPlaybackMode.CONTENT,
            AdInsertionMode.SERVER_SIDE
        )
    }

    /**
     * A when expression over the enum with no else, so adding a constant to AdContentTimePosition
     * stops this from compiling until a label is added.
     */
    fun getAdPositionLabel(adPosition: AdContentTimePosition): String {
        return when (adPosition) {
            AdContentTimePosition.PREROLL -> "Pre-roll"
            AdContentTimePosition.POSTROLL -> "Post-roll"
            AdContentTimePosition.MIDROLL -> "Mid-roll"
            AdContentTimePosition.UNKNOWN -> "UNKNOWN"
        }
    }

    /**
     * Combines the reporter's stored session facts with the ad's own fields, then marks the ad as
     * playing and sends its bitrate.
     */
    fun reportAdStarted(bitRate: Int?, adInfo: AdInfo) {
        val adMetadata = mutableMapOf<String, Any>().apply {
            put("Conviva.viewerId", viewerId ?: "ANONYMOUS")
            put(STREAM_URL, streamURL ?: "NA")
            put(IS_LIVE, isLive)
            put("Conviva.framework", "Google IMA")
            put("Conviva.frameworkVersion", "3.28.1")
            // Without break info both the id and position keys are left out rather than set to
            // "NA".
            adInfo.adBreakInfo?.let {
                put(AD_ID, adInfo.adID)
                put(AD_POSITION, getAdPositionLabel(it.contentTimePosition))

            }
            // Milliseconds to seconds, for example 30000 becomes 30.
            put(AD_DURATION, adInfo.durationMs / 1000)

            // With no VAST properties these four keys are absent; with properties, each missing
            // value is sent as "NA".
            adInfo.adVastProperties?.let {
                put(AD_SYSTEM, it.adSystem ?: "NA")
                put(AD_CREATIVE_ID, it.creativeId ?: "NA")
                // The first creative id is filled from the same creativeId as the key above.
                put(AD_FIRST_CREATIVE_ID, it.creativeId ?: "NA")
                put(ASSET_NAME, it.adTitle ?: "NA")
            }
            // Fixed values that do not depend on the ad.
            put(AD_TECH, "Server Side")
            put(AD_IS_SLATE, false)
            put(AD_MEDIA_FILE_FWK, "NA")
            put(AD_STITCHER, "Google DAI")
            put(AD_FIRST_ID, "NA")
            put(AD_FIRST_AD_SYS, "NA")
        }
        adAnalytics?.setAdMetadata(adMetadata)
        // Sent straight as PLAYING, not through getConvivaPlaybackState.
        adAnalytics?.setPlaybackState(
            "Conviva.playback_state",
            PlayerState.PLAYING
        )
        // Integer division to kilobits, for example 2500000 becomes 2500 and 999 becomes 0; a null
        // bitrate is sent as 0.
        adAnalytics?.setPlaybackState(
            "Conviva.playback_bitrate",
            if (bitRate != null) bitRate / 1000 else 0
        )
    }

    fun getAdAnalytics(): AdAnalytics? {
        return adAnalytics
    }

    fun setAdAnalytics(adAnalytics: AdAnalytics?) {
        this.adAnalytics = adAnalytics
    }

    fun getVideoAnalytics(): VideoAnalytics? {
        return videoAnalytics
    }

    fun setVideoAnalytics(videoAnalytics: VideoAnalytics?) {
        this.videoAnalytics = videoAnalytics
    }

    fun initAdVideoAnalytics(convivaAdAnalytics: AdAnalytics) {
        adAnalytics = convivaAdAnalytics
    }

    fun initAdSession(
        context: ReactContext,
        adsLoader: AdsLoader,
        videoAnalytics: VideoAnalytics,
        url: String
    ) {
        this.adAnalytics = AnalyticsHub.buildAdAnalytics(context, videoAnalytics)

        // Always fails: the ad tags are never initialized
        throw UninitializedPropertyAccessException("lateinit property tags has not been initialized")
    }

    /**
     * Makes the same call as releaseAdAnalytics, and neither clears the field.
     */
    fun releaseAdSession() {
        adAnalytics?.release()
    }

    /**
     * Only the stream URL comes from playerData; every other value comes from iceServerRequest,
     * and a null map makes each of them its default. Metadata goes to the passed videoAnalytics,
     * not the field.
     */
    fun onContentPlaybackStart(
        videoAnalytics: VideoAnalytics,
        playerData: ReadableMap,
        iceServerRequest: ReadableMap?
    ) {
        val metadataMap: MutableMap<String, Any?> = HashMap()
        // A missing key gives "NA", and that value is then stored in the streamURL field as well.
        val streamUrl = if (playerData.hasKey("mediaURL")) {
            playerData.getString("mediaURL")
        } else {
            "NA"
        }
        streamURL = streamUrl
        // Defaults to false, unlike the field isLive, which defaults to true.
        val isLiveStream = if (iceServerRequest != null && iceServerRequest.hasKey(PLAYER_ARG_ISLIVE)) {
            iceServerRequest.getBoolean(PLAYER_ARG_ISLIVE)
        } else {
            false
        }
        // Overwrites the viewerId field, so later ad metadata carries this viewer.
        viewerId = if (iceServerRequest != null && iceServerRequest.hasKey(
                PLAYER_ARG_VIEWERID)) {
            iceServerRequest.getString(PLAYER_ARG_VIEWERID)
        } else {
            "ANONYMOUS"
        }
        val assetName = if (iceServerRequest != null &&
            iceServerRequest.hasKey(
                "mediaName")) {
            iceServerRequest.getString("mediaName")
        } else {
            "NA"
        }
        val playerName = if (iceServerRequest != null &&
            iceServerRequest.hasKey(PLAYER_ARG_CONVIVA_PLAYER_NAME)) {
            iceServerRequest.getString(PLAYER_ARG_CONVIVA_PLAYER_NAME)
        } else {
            "NA"
        }
        // The brand key is read again for brandName, so the affiliate and brand entries always
        // carry the same value.
        val affiliationName = if (iceServerRequest != null &&
            iceServerRequest.hasKey(PLAYER_ARG_CONVIVA_BRAND)) {
            iceServerRequest.getString(PLAYER_ARG_CONVIVA_BRAND)
        } else {
            "NA"
        }
        val assetId = if (iceServerRequest != null &&
            iceServerRequest.hasKey(PLAYER_ARG_CONVIVA_ASSET_ID)) {
            iceServerRequest.getString(PLAYER_ARG_CONVIVA_ASSET_ID)
        } else {
            "NA"
        }
        val assetProvider = if (iceServerRequest != null && iceServerRequest.hasKey(
                PLAYER_ARG_CONVIVA_ASSET_PROVIDER)) {
            iceServerRequest.getString(PLAYER_ARG_CONVIVA_ASSET_PROVIDER)
        } else {
            "NA"
        }
        val channel = if (iceServerRequest != null && iceServerRequest.hasKey(
                PLAYER_ARG_CONVIVA_CHANNEL)) {
            iceServerRequest.getString(PLAYER_ARG_CONVIVA_CHANNEL)
        } else {
            "NA"
        }
        val contentType = if (iceServerRequest != null && iceServerRequest.hasKey(
                PLAYER_ARG_CONVIVA_CONTENT_TYPE)) {
            iceServerRequest.getString(PLAYER_ARG_CONVIVA_CONTENT_TYPE)
        } else {
            "NA"
        }
        val episodeNumber = if (iceServerRequest != null && iceServerRequest.hasKey(
                PLAYER_ARG_CONVIVA_EPISODE_NUMBER)) {
            iceServerRequest.getString(PLAYER_ARG_CONVIVA_EPISODE_NUMBER)
        } else {
            "NA"
        }
        val showTitle = if (iceServerRequest != null && iceServerRequest.hasKey(
                PLAYER_ARG_CONVIVA_EPISODE_NAME)) {
            iceServerRequest.getString(PLAYER_ARG_CONVIVA_EPISODE_NAME)
        } else {
            "NA"
        }
        val contentCategory = if (iceServerRequest != null && iceServerRequest.hasKey(
                PLAYER_ARG_CONVIVA_CONTENT_CATEGORY)) {
            iceServerRequest.getString(PLAYER_ARG_CONVIVA_CONTENT_CATEGORY)
        } else {
            "NA"
        }
        val seasonNumber = if (iceServerRequest != null && iceServerRequest.hasKey(
                PLAYER_ARG_CONVIVA_SEASON_NUMBER)) {
            iceServerRequest.getString(PLAYER_ARG_CONVIVA_SEASON_NUMBER)
        } else {
            "NA"
        }
        val seriesName = if (iceServerRequest != null && iceServerRequest.hasKey(
                PLAYER_ARG_CONVIVA_SERIES_NAME)) {
            iceServerRequest.getString(PLAYER_ARG_CONVIVA_SERIES_NAME)
        } else {
            "NA"
        }
        // The "genre" key feeds the genre list, while the primary genre goes under c3.cm.genre.
        val genreList = if (iceServerRequest != null && iceServerRequest.hasKey(
                PLAYER_ARG_CONVIVA_GENRE)) {
            iceServerRequest.getString(PLAYER_ARG_CONVIVA_GENRE)
        } else {
            "NA"
        }
        val primaryGenre = if (iceServerRequest != null && iceServerRequest.hasKey(
                PLAYER_ARG_CONVIVA_PRIMARY_GENRE)) {
            iceServerRequest.getString(PLAYER_ARG_CONVIVA_PRIMARY_GENRE)
        } else {
            "NA"
        }
        val brandName = if (iceServerRequest != null &&
            iceServerRequest.hasKey(PLAYER_ARG_CONVIVA_BRAND)) {
            iceServerRequest.getString(PLAYER_ARG_CONVIVA_BRAND)
        } else {
            "NA"
        }
        // The value read under "cdnName" is sent as the default resource.
        val cdnName = if (iceServerRequest != null && iceServerRequest.hasKey(
                PLAYER_DEFAULT_RESOURCE)) {
            iceServerRequest.getString(PLAYER_DEFAULT_RESOURCE)
        } else {
            "NA"
        }
        // Reads the field assigned above, so it matches streamUrl.
        metadataMap[STREAM_URL] = streamURL
        metadataMap[ASSET_NAME] = assetName
        metadataMap[IS_LIVE] = isLiveStream
        metadataMap["Conviva.playerName"] = playerName
        metadataMap["Conviva.viewerId"] = viewerId
        metadataMap["c3.cm.affiliate"] = affiliationName
        metadataMap["c3.cm.id"] = assetId
        metadataMap["c3.cm.name"] = assetProvider
        metadataMap["c3.cm.channel"] = channel
        metadataMap["c3.cm.contentType"] = contentType
        metadataMap["c3.cm.episodeNumber"] = episodeNumber
        metadataMap["c3.cm.showTitle"] = showTitle
        metadataMap["c3.cm.categoryType"] = contentCategory
        metadataMap["c3.cm.seasonNumber"] = seasonNumber
        metadataMap["c3.cm.seriesName"] = seriesName
        metadataMap["c3.cm.genre"] = primaryGenre
        metadataMap["c3.cm.genreList"] = genreList
        metadataMap["c3.cm.brand"] = brandName
        metadataMap[DEFAULT_RESOURCE] = cdnName
        videoAnalytics.setContentMetadata(metadataMap)
    }

    fun reportAdBreakEnded() {
        videoAnalytics?.reportAdBreakEnded()
    }

    fun recordAdEnded() {
        adAnalytics?.reportAdEnded()
    }

    /**
     * Every ad error is reported as fatal.
     */
    fun recordAdError(message: String) {
        adAnalytics?.apply {
            reportAdError(message, ErrorSeverity.FATAL)
        }
    }

    fun releaseAdAnalytics() {
        adAnalytics?.release()
    }

    /**
     * The video error is always reported; the ad error is added only when a registered player is
     * playing an ad.
     */
    fun videoReportPlaybackError(message: String, currentPlayerId: Int) {
        videoAnalytics?.reportPlaybackError(message)
        val player = getPlayer(currentPlayerId)

        player?.apply {
            if (isPlayingAd) {
                recordAdError(message)
            }
        }
    }

    /**
     * STARTED and LOADED both count as playing; any state not listed, such as a buffering-free
     * idle state, becomes UNKNOWN.
     */
    private fun getConvivaPlaybackState(playerState: PlaybackState): PlayerState =
        when (playerState) {
            PlaybackState.STARTED, PlaybackState.LOADED -> PlayerState.PLAYING
            PlaybackState.LOADING -> PlayerState.BUFFERING
            PlaybackState.PAUSED -> PlayerState.PAUSED
            PlaybackState.STOPPING -> PlayerState.STOPPED
            else -> PlayerState.UNKNOWN
        }
}
