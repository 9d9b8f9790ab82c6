/*
 * Four playback states that PlaybackListener.onStateChanged delivers to listeners.
 */
package playback.support

enum class PlaybackState2 {
    PLAYING, RESUME, PAUSE, END
}
