/*
 * Forwards the system's audio-becoming-noisy broadcast to one listener at a time. register stores
 * the listener and then registers the receiver on the application context. unregister swaps in the
 * no-op listener before detaching, so a late broadcast does nothing. Registering on the
 * application context keeps the receiver from holding the passed context.
 */
package app.audio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import androidx.core.content.ContextCompat

/**
 * BroadcastReceiver for ACTION_AUDIO_BECOMING_NOISY.
 */
class AudioNoisyReceiver(context: Context) : BroadcastReceiver() {

    private val appContext = context.applicationContext
    private var listener: AudioNoisyListener = AudioNoisyListener.HOLDER.getNoopListener()

    fun register(listener: AudioNoisyListener) {
        this.listener = listener
        val intentFilter = IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
        // The receiver is not exported to other apps, but the system broadcast is still delivered.
        ContextCompat.registerReceiver(
            appContext,
            this,
            intentFilter,
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    fun unregister() {
        this.listener = AudioNoisyListener.HOLDER.getNoopListener()
        // unregisterReceiver throws if this receiver is not currently registered, so a repeated
        // unregister is tolerated here.
        try {
            appContext.unregisterReceiver(this)
        } catch (_: Exception) {
            // Already unregistered
        }
    }

    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent or any other action is ignored.
        if (intent != null && AudioManager.ACTION_AUDIO_BECOMING_NOISY == intent.action) {
            listener.onAudioBecomingNoisy()
        }
    }
}
