/*
 * Holds one playback HandlerThread and its Looper shared by all players built afterwards.
 * acquirePlayerResources starts them once, and releasePlayerResources quits the thread and clears
 * both fields so the next acquire creates new ones.
 */
package com.ixletor.vstb7.player

import android.os.HandlerThread
import android.os.Looper
import android.os.Process

object PlayerGlobalResources {

    private var internalPlaybackLooper: Looper? = null
    private var playbackThread: HandlerThread? = null

    internal val playbackLooper: Looper?
        get() = internalPlaybackLooper

    /**
     * Function to acquire global static backed resources for player like thread
     */
    fun acquirePlayerResources() {
        // Later calls return here until release clears the looper.
        if (internalPlaybackLooper != null) return

        val thread = HandlerThread("QPPlayer:Playback", Process.THREAD_PRIORITY_AUDIO)
        playbackThread = thread;
        // Start thread for Playback.
        internalPlaybackLooper = playbackThread?.run {
            start()
            looper
        }
    }

    fun releasePlayerResources() {
        val currentPlaybackThread = playbackThread
        if (currentPlaybackThread?.isAlive == true) {
            currentPlaybackThread.quit()
        }
        internalPlaybackLooper = null
        playbackThread = null
    }
}
