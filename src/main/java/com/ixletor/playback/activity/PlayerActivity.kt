/*
 * Plays one module-held player in its own screen. onCreate attaches the player's renderer to a
 * PlaybackView and wires the platform MediaController to the player's play, pause, seek and
 * current-window times; onDestroy detaches the renderer again.
 */
package com.ixletor.playback.activity

import android.app.Activity
import android.os.Bundle
import android.widget.MediaController
import com.ixletor.playback.QpNxgPlayerModule
import com.ixletor.playback.view.PlaybackView
import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.attachRendererView
import com.ixletor.vstb7.player.detachRendererView
import com.ixletor.vstb7.player.model.PlaybackState

const val IS_NATIVE_VIDEO_PLAYER_SCREEN_PRESENTED ="isNativeVideoPlayerScreenPresented"

const val IS_DISMISS_PLAYER ="isDismissPlayer"

/**
 * Full-screen playback of the player that the module holds under the "playerID" extra, with the
 * platform's media controls; the renderer view goes back to no parent when the screen closes.
 */
class PlayerActivity : Activity() {

    /**
     * Stays null when no player was found, so onDestroy detaches only a player that was attached.
     */
    private var player: Player? = null
    private lateinit var playbackView: PlaybackView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        playbackView = PlaybackView(this)
        setContentView(playbackView)
        // An id with no player leaves the screen empty.
        val player = QpNxgPlayerModule.playerFor(intent.getIntExtra("playerID", -1)) ?: return
        this.player = player
        player.attachRendererView(playbackView, null)

        val controller = MediaController(this)
        controller.setMediaPlayer(object : MediaController.MediaPlayerControl {
            override fun start() = player.play()
            override fun pause() = player.pause()
            // The window times are Long milliseconds narrowed to the Int values MediaController
            // works with.
            override fun getDuration() = player.currentWindowDurationMs.toInt()
            override fun getCurrentPosition() = player.currentTimeInWindowMs.toInt()
            override fun seekTo(pos: Int) = player.seek(pos.toLong())
            // Any playback state other than STARTED reports not playing.
            override fun isPlaying() = player.playbackState == PlaybackState.STARTED
            // The player exposes no buffer progress or audio session here, so both report 0.
            override fun getBufferPercentage() = 0
            override fun canPause() = true
            override fun canSeekBackward() = true
            override fun canSeekForward() = true
            override fun getAudioSessionId() = 0
        })
        controller.setAnchorView(playbackView)
        // Each tap on the view shows the controller.
        playbackView.setOnClickListener { controller.show() }
    }

    override fun onDestroy() {
        player?.detachRendererView(playbackView)
        super.onDestroy()
    }
}
