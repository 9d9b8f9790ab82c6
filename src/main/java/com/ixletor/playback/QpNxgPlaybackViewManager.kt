package com.ixletor.playback

import android.util.Log
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp
import com.ixletor.playback.view.PlaybackView
import com.ixletor.vstb7.player.attachRendererView

/**
 * The playback view: the player that createPlayer returned under playerID renders into it. The
 * module takes the renderer view back in detachView and stop.
 */
class QpNxgPlaybackViewManager : SimpleViewManager<PlaybackView>() {

    public override fun createViewInstance(reactContext: ThemedReactContext): PlaybackView {
        return PlaybackView(reactContext)
    }

    public override fun getName(): String {
        return COMPONENT_NAME
    }

    /**
     * An id with no player attaches nothing.
     */
    @ReactProp(name = "playerID")
    fun setPlayerID(view: PlaybackView, playerID: Int) {
        Log.i(COMPONENT_NAME, "setPlayerID: $playerID")
        QpNxgPlayerModule.playerFor(playerID)?.attachRendererView(view, null)
    }

    companion object {
        private const val COMPONENT_NAME: String = "QpNxgPlaybackView"
    }
}
