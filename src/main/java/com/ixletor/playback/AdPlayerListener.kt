/*
 * Bridges ad callbacks from the player library to JavaScript. Each callback converts its payload
 * with the conversion functions and emits a named device event tagged with this listener's
 * playerId. Break start and end, ad start and end, and ad errors are also passed to the reporter
 * found in QpNxgPlayerModule.convivaReporterList for the same playerId, when one exists. The React
 * context is held weakly, so events are dropped silently once it is gone.
 */
package com.ixletor.playback

import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.player.ad.AdBreakInfo
import com.ixletor.vstb7.player.ad.AdEventListener
import com.ixletor.vstb7.player.ad.AdInfo
import com.ixletor.vstb7.player.ad.AdProgressInfo
import com.ixletor.vstb7.player.ad.AdTrackingEvent
import com.ixletor.vstb7.player.model.TrackVariantInfo
import java.lang.ref.WeakReference

/**
 *
 * AdPlayerListener.kt: Definition of ad player listener
 *
 */

internal class AdPlayerListener(reactContext: ReactContext, private val playerId: Int): AdEventListener {
    /**
     * A weak reference keeps this listener from holding the React context alive. The getter below
     * re-reads the reference on every event.
     */
    private val weakContext = WeakReference(reactContext)
    private val reactContext get() = weakContext.get()

    private fun sendEvent(context: ReactContext?, eventName: String, params: WritableMap) {
        // A null context means the context is gone, so the event is dropped without error.
        context ?: return
        // playerID is added after this log line, so the logged params lack it. The caller's map is
        // mutated in place before it is emitted.
        Log.d("QpNxgPlayer", "sendEvent: >>$eventName<< params:::$params")
        params.putInt("playerID", playerId)
        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit(eventName, params)
    }

    /**
     * ************
     * Ad player listener functions
     * ************
     */

    override fun onAdBreakEnd(adBreakInfo: AdBreakInfo?) {
        Log.v("QpNxgPlayer", "onAdBreakEnd: $adBreakInfo")
        sendEvent(reactContext, PLAYER_EVENT_AD_DID_END_AD_BREAK, toAdBreakInfoJS(adBreakInfo))
        //Conviva function call to report ad break ended
        if (QpNxgPlayerModule.convivaReporterList[playerId] != null) {
            val convivaReporter = QpNxgPlayerModule.convivaReporterList[playerId]
            convivaReporter?.reportAdBreakEnded()
        }
    }

    override fun onAdBreakStart(adBreakInfo: AdBreakInfo?) {
        Log.v("QpNxgPlayer", "onAdBreakStart: $adBreakInfo")
        val adContext = QpNxgPlayerModule.getPlayerContext(playerId)
        // Only the break-start map carries playerContext, taken from the module's per-player
        // context at the moment the break begins.
        val breakInfoMap = toAdBreakInfoJS(adBreakInfo, adContext.toString())
        sendEvent(reactContext, PLAYER_EVENT_AD_DID_START_AD_BREAK, breakInfoMap)
        //Conviva function call to report ad break started
        if (QpNxgPlayerModule.convivaReporterList[playerId] != null) {
            val convivaReporter = QpNxgPlayerModule.convivaReporterList[playerId]
            convivaReporter?.reportAdBreakStarted()
        }
    }

    override fun onAdCuePointsAvailable(cuePoints: LongArray) {
        Log.v("QpNxgPlayer", "onAdCuePointsAvailable: $cuePoints")
        val params = toCuePointArrayJS(cuePoints)
        sendEvent(reactContext, PLAYER_EVENT_AD_DID_PROVIDE, params)
    }

    override fun onAdEnd(adInfo: AdInfo) {
        Log.v("QpNxgPlayer", "onAdEnd: $adInfo")
        sendEvent(reactContext, PLAYER_EVENT_AD_DID_END, toAdInfoJS(adInfo))
        //Conviva function call to report ad ended
        if (QpNxgPlayerModule.convivaReporterList[playerId] != null) {
            val convivaReporter = QpNxgPlayerModule.convivaReporterList[playerId]
            convivaReporter?.recordAdEnded()
        }
    }

    override fun onAdError(error: Error) {
        Log.v("QpNxgPlayer", "onAdError: $error")
        // Errors are converted with toPlayerErrorJS, so the JS payload has the player error shape
        // rather than an ad shape.
        sendEvent(reactContext, PLAYER_EVENT_AD_DID_FAIL, toPlayerErrorJS(error))
        //Conviva function call to report ad error
        if (QpNxgPlayerModule.convivaReporterList[playerId] != null) {
            val convivaReporter = QpNxgPlayerModule.convivaReporterList[playerId]
            convivaReporter?.recordAdError(error.getErrorMessage())
        }
    }

    override fun onAdPlaybackProgress(adProgresInfo: AdProgressInfo) {
        Log.v("QpNxgPlayer", "onAdPlaybackProgress: $adProgresInfo")
        sendEvent(reactContext, PLAYER_EVENT_AD_DID_CHANGE_PROGRESS, toAdProgressInfoJS(adProgresInfo))
    }

    override fun onAdStart(adInfo: AdInfo) {
        Log.v("QpNxgPlayer", "adInfo: $adInfo")
        sendEvent(reactContext, PLAYER_EVENT_AD_DID_START, toAdInfoJS(adInfo))
        //Conviva function call to report ad started
        if (QpNxgPlayerModule.convivaReporterList[playerId] != null) {
            val convivaReporter = QpNxgPlayerModule.convivaReporterList[playerId]
            val activeControllable = QpNxgPlayerModule.playerFor(playerId)
            // This is the active video variant's bitrate. It is null when no player is registered
            // for playerId or no video variant is active, and in that case it is passed on as
            // null.
            val bitrate: Int? = activeControllable?.activeTrackVariant(TrackVariantInfo.Type.VIDEO)?.bitRate
            convivaReporter?.reportAdStarted(bitrate, adInfo)
        }
    }


    override fun onAdTrackingEvent(adTrackingEvent: AdTrackingEvent) {
        Log.v("QpNxgPlayer", "onAdTrackingEvent: $adTrackingEvent")
        // Only the tracking event's type is forwarded under the "event" key; no other
        // AdTrackingEvent data reaches JS.
        val params = Arguments.createMap()
        params.putString(PLAYER_AD_EVENT, adTrackingEvent.eventType)
        sendEvent(reactContext, PLAYER_EVENT_AD_DID_TRACK, params)
    }
}
