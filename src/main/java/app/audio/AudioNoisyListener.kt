/*
 * Defines a single-callback listener for the audio-becoming-noisy event, plus one shared no-op
 * instance that callers use as a non-null default.
 */
package app.audio

/**
 * Listener for ACTION_AUDIO_BECOMING_NOISY (headphone disconnect).
 */
fun interface AudioNoisyListener {
    fun onAudioBecomingNoisy()

    companion object {
        val HOLDER = NoopListenerHolder

        object NoopListenerHolder {
            private val NOOP_LISTENER = AudioNoisyListener { }

            fun getNoopListener(): AudioNoisyListener = NOOP_LISTENER
        }
    }
}
