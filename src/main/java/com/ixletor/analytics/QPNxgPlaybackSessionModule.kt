/*
 * Forwards playback analytics calls from React Native to a native PlaybackSession that the
 * analytics module looks up by an integer session ID. Each bridge method moves onto the UI thread
 * with UiThreadUtil.runOnUiThread, converts its ReadableMap into a native value, looks up the
 * session, and calls the matching session method. If no session exists for the ID, the ?. chain
 * turns the call into a no-op. Only attachPlayer answers JavaScript, through a Promise, and stop
 * also asks the analytics module to remove the session.
 */
package com.ixletor.analytics

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.UiThreadUtil
import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.QPDataBus
import com.ixletor.vstb7.analytics.session.playback.PlaybackSession
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.ComposablePlayer
import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.ad.AdComposedPlayer

class QPNxgPlaybackSessionModule(private val reactContext: ReactApplicationContext) :ReactContextBaseJavaModule(reactContext) {
   

    companion object {
        private const val MODULE_NAME = "QPNxgPlaybackSession"
    }

    private val logger = FoundationFactory.defaultPlatformFactory().loggerWith {
        tag("QP-RN-ANALYTICS")
        maxVerboseLevel(Logger.Level.WARN)
        prefixCallSiteInfo(true)
    }

    // region Helpers

    private fun getPlaybackSession(playbackSessionID: Int): PlaybackSession? {
        // Resolves the analytics module again on every call instead of caching it, and yields null
        // when the module or the session for this ID is missing.
        return getAnalyticsModule(reactContext)?.getPlaybackSession(playbackSessionID)
    }

    private fun removePlaybackSession(playbackSessionID: Int) {
        // Does nothing when the analytics module is not registered.
        getAnalyticsModule(reactContext)?.removePlaybackSession(playbackSessionID)
    }

    // endregion

    // region React native Methods

    @ReactMethod
    fun addMetadata(playbackSessionID: Int, metadataMap: ReadableMap) {
        logger.debug { "addMetadata" }
        // The conversion and the session call both run inside the UI-thread block, so they happen
        // after this method has already returned to the bridge.
        UiThreadUtil.runOnUiThread {
            val metadata = toMapObject(metadataMap)
            getPlaybackSession(playbackSessionID)?.addMetadata(metadata)
            logger.debug { "Playbacksession added with metadata for sessionId: $playbackSessionID" }
        }
    }

   @ReactMethod
    fun attachPlayer(playbackSessionID: Int, playerID: String, promise: Promise) {
        logger.debug { "attachPlayer" }
        UiThreadUtil.runOnUiThread {
            // A blank ID, or a bus entry that is not a Player, rejects the promise here
            // without attaching anything.
            if (playerID.isEmpty()) {
                promise.reject("E_INVALID_PLAYER", "Player ID is empty")
                return@runOnUiThread
            }
            // Players are published on QPDataBus under "Player-" plus the ID, so ID "7" is read
            // from the key "Player-7".
            val retrievedPlayerAsAny: Any? = QPDataBus.get("Player-"+playerID)

            if (retrievedPlayerAsAny !is Player) {
                promise.reject("E_INVALID_PLAYER", "No player found for ID: $playerID")
                return@runOnUiThread
            }
            val playbackSession = getPlaybackSession(playbackSessionID)

            // If the player is a ComposablePlayer whose composed player is an AdComposedPlayer,
            // the inner player is attached. Any other Player is attached as it is, including a
            // ComposablePlayer that composes some other type.
            val adPlayer = (retrievedPlayerAsAny as? ComposablePlayer)?.composedPlayer as? AdComposedPlayer?
            if (adPlayer != null) {
                playbackSession?.attachPlayer(adPlayer)
                logger.debug { "Playbacksession Attached Player with sessionId: $playbackSessionID for playerID: $playerID" }
            } else {
                playbackSession?.attachPlayer(retrievedPlayerAsAny)
                logger.debug { "Playbacksession Attached Player with sessionId: $playbackSessionID for playerID: $playerID" }
            }
            // Resolves with null even when no session was found, since both attach branches skip
            // the call on a null session.
            promise.resolve(null)
        }
    }

  

    override fun getName(): String {
        return QPNxgPlaybackSessionModule.MODULE_NAME
    }

    @ReactMethod
    fun interruptEnd(playbackSessionID: Int, customEventMap: ReadableMap) {
        logger.debug { "reportPlaybackInterruptEnd" }
        UiThreadUtil.runOnUiThread {
            val event = toCustomEvent(customEventMap)
            getPlaybackSession(playbackSessionID)?.interruptEnd(event)
        }
    }

    @ReactMethod
    fun interruptStart(playbackSessionID: Int, customEventMap: ReadableMap) {
        logger.debug { "reportPlaybackInterruptStart" }
        UiThreadUtil.runOnUiThread {
            val event = toCustomEvent(customEventMap)
            getPlaybackSession(playbackSessionID)?.interruptStart(event)
        }
    }

    // endregion

    @ReactMethod
    fun start(playbackSessionID: Int, playbackRequestMap: ReadableMap) {
        logger.debug { "reportPlaybackStart" }
        UiThreadUtil.runOnUiThread{
            val playbackRequest = toPlaybackRequest(playbackRequestMap)
            val playbackSessionInstance = getPlaybackSession(playbackSessionID)
            if (playbackSessionInstance == null) {
                logger.debug {"Unable to start playback session. Error while parsing playbackRequest/playbackSession"}
            }
            // The ?. call skips start when no session was found, and the null branch above only
            // logs.
            playbackSessionInstance?.start(playbackRequest)
            logger.debug { "Playbacksession Started for session Id: $playbackSessionID"}
        }
    }

    @ReactMethod
    fun stop(playbackSessionID: Int, errorMap: ReadableMap?) {
        logger.debug { "reportPlaybackStop" }
        UiThreadUtil.runOnUiThread{
            // A null errorMap means the session is stopped without an error, and the session
            // receives null.
            val error = errorMap?.let { toError(it) }
            val playbackSessionInstance = getPlaybackSession(playbackSessionID)
            if (playbackSessionInstance == null) {
                logger.debug {"Unable to stop playback session. Error while parsing playbackSession"}
            }
            playbackSessionInstance?.stop(error)
            // Runs even when no session was found. It comes after stop so the session receives
            // stop before removePlaybackSession is asked to drop it.
            removePlaybackSession(playbackSessionID)
            logger.debug { "Playbacksession Stopped with sessionId: $playbackSessionID"}
        }
    }

    @ReactMethod
    fun updateMetadata(playbackSessionID: Int, metaDataMap: ReadableMap) {
        logger.debug { "updateMetadata" }
        UiThreadUtil.runOnUiThread {
            val metadata = toMapObject(metaDataMap)
            getPlaybackSession(playbackSessionID)?.updateMetadata(metadata)
            logger.debug { "Playbacksession updated with metadata for sessionId: $playbackSessionID" }
        }
    }
}
