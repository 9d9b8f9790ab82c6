/*
 * Forwards the player's network and stream information changes to JavaScript as device events,
 * each tagged with this listener's player id. The React context is held only weakly, so once it is
 * gone events are dropped. Stream info is emitted only while the player registered under the same
 * id is started or paused.
 */
package com.ixletor.playback

import android.util.Log
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.info.playback.MetadataInformation
import com.ixletor.vstb7.player.info.playback.NetworkInformation
import com.ixletor.vstb7.player.info.playback.StreamInformation
import com.ixletor.vstb7.player.model.PlaybackState
import java.lang.ref.WeakReference

const val PLAYER_EVENT_NETWORK_INFO_CHANGED = "networkInfoChanged"
const val PLAYER_EVENT_STREAM_INFO_CHANGED = "streamInfoChanged"

class PlayerAuxiliaryListener(
  reactContext: ReactContext,
  private val playerId: Int
) : Player.AuxiliaryListener {

  /**
   * Held weakly so this listener does not keep the React context alive; currentContext re-reads it
   * for each event.
   */
  private val weakContext: WeakReference<ReactContext> = WeakReference(reactContext)
  private val currentContext: ReactContext? get() = weakContext.get()

  /**
   * The caller's params map is modified in place: the player id key is added before emitting.
   */
  private fun sendEvent(context: ReactContext?, eventName: String, params: WritableMap) {
    // A cleared context means the React side is gone, so the event is silently dropped rather than
    // failing.
    context ?: return
    Log.d(NXG_TAG, "sendEvent: >>$eventName<<")
    // append the playerId to the event. Use for proper dispatching in JS.
    params.putInt(PLAYER_EVENT_UPDATE_PLAYER_ID, playerId)
    context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit(eventName, params)
  }

  override fun onMetadataInfoChanged(information: MetadataInformation) {
    super.onMetadataInfoChanged(information)
  }

  override fun onNetworkInfoChanged(networkInfo: NetworkInformation) {
    Log.v(NXG_TAG, "networkInfo: $networkInfo")
    sendEvent(currentContext, PLAYER_EVENT_NETWORK_INFO_CHANGED, toNetworkInfoInfoJS(networkInfo))
  }

  override fun onStreamInfoChanged(streamInfo: StreamInformation) {
    val player = QpNxgPlayerModule.playerFor(playerId)
    val playbackState = player?.playbackState
    val isLive = player?.isLive

    // If no player is found for the id, both values are null and nothing is sent. With STARTED and
    // isLive false, the event is still sent, with isLive false.
    if ((playbackState == PlaybackState.STARTED || playbackState == PlaybackState.PAUSED) && isLive != null) {
      sendEvent(
        currentContext,
        PLAYER_EVENT_STREAM_INFO_CHANGED,
        toStreamInfoInfoJS(streamInfo, isLive)
      )
    }
  }

}
