/*
 * Forwards playback callbacks from a vstb7 Player to the React Native JavaScript side as device
 * events. Each forwarding callback turns its arguments into a WritableMap, using a to...JS helper
 * or an empty map, and hands it to sendEvent with one of the names in CastPlayerListenerKt. The
 * React context is held only weakly, so events are dropped once it is gone. Timeline events,
 * player view availability and stream end emit nothing.
 */
package com.ixletor.cast

import android.util.Log
import android.widget.FrameLayout
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.ixletor.playback.toPlaybackStateJS
import com.ixletor.playback.toPlayerErrorJS
import com.ixletor.playback.toProgressUpdateJS
import com.ixletor.playback.toTrackVariantInfoJS
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.event.Action
import com.ixletor.vstb7.player.event.StreamTimelineEvent
import com.ixletor.vstb7.player.event.StreamTimelineMetadata
import com.ixletor.vstb7.player.model.BufferingState
import com.ixletor.vstb7.player.model.PlaybackState
import com.ixletor.vstb7.player.model.SeekingState
import com.ixletor.vstb7.player.model.TrackVariantInfo
import java.lang.ref.WeakReference

class CastPlayerListener(reactContext: ReactContext) : Player.Listener {

    /**
     * Holding the context weakly keeps this listener from keeping it alive; the reactContext
     * getter reads it again on every callback and yields null once it has been collected.
     */
    private val weakContext:WeakReference<ReactContext> = WeakReference(reactContext)
    private val reactContext: ReactContext?
        get() = weakContext.get()

    /**
     * When the context is null this returns before logging or emitting, so the event is lost
     * rather than queued; otherwise JavaScript subscribers to eventName receive params.
     */
    private fun sendEvent(context: ReactContext?, eventName: String, params: WritableMap) {
        if (null == context){
            return
        }
        Log.d(MODULE_NAME, "sendEvent: >>$eventName<<")
        context
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(eventName, params)
    }

    override fun onProgressUpdate(currentTimeInWindowMillis: Long, currentWindowDurationMillis: Long) {
        sendEvent(reactContext, CAST_PLAYER_EVENT_PROGRESS_UPDATE, toProgressUpdateJS(currentTimeInWindowMillis, currentWindowDurationMillis))
    }

    /**
     * Timeline events and their suggested action are not passed on to JavaScript.
     */
    override fun onEventReceived(streamTimelineEvent: StreamTimelineEvent, suggestedAction: Action, streamTimelineMetadata: StreamTimelineMetadata?) {

    }

    override fun onActiveTrackVariantChanged(variantInfo: TrackVariantInfo) {
        Log.v(MODULE_NAME, "castVariantInfo: $variantInfo")
        sendEvent(reactContext, CAST_PLAYER_EVENT_TRACK_VARIANT_CHANGED, toTrackVariantInfoJS(variantInfo))
    }

    override fun onPlayerViewAvailable(playerView: FrameLayout) {

    }

    /**
     * The playback, buffering and seeking states arrive together and are packed into a single
     * payload, so JavaScript sees one event per change rather than three.
     */
    override fun onStateChange(playbackState: PlaybackState, bufferingState: BufferingState, seekingState: SeekingState) {
        sendEvent(reactContext, CAST_PLAYER_EVENT_STATE_CHANGE, toPlaybackStateJS(playbackState, bufferingState, seekingState))
    }

    override fun onError(error: Error) {
        Log.v(MODULE_NAME, "castError: $error")
        sendEvent(reactContext, CAST_PLAYER_EVENT_ERROR, toPlayerErrorJS(error))
    }

    override fun onStreamEnded() {

    }

    /**
     * The payload is an empty map, so the event name is all the information JavaScript receives.
     */
    override fun onTrackAvailabilityChanged() {
        Log.v(MODULE_NAME, "castTrackAvailabilityChanged")
        sendEvent(reactContext, CAST_PLAYER_EVENT_TRACK_AVAILABILITY_CHANGED, Arguments.createMap())
    }
}
