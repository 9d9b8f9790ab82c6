package playback.support

// Receives playback progress and state changes
interface PlaybackListener {
    /**
     * durationMs is nullable, so implementations must handle progress reports without a duration.
     */
    fun onProgress(pos: Long, durationMs: Double?)
    fun onStateChanged(state: PlaybackState2)
}
