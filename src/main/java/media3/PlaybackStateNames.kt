/*
 * Turns a Media3 playback state code into its constant's name, else "Unknown".
 */
package media3

import androidx.media3.common.Player

fun @Player.State Int.getStateName() = when (this) {
    Player.STATE_IDLE -> "STATE_IDLE"
    Player.STATE_ENDED -> "STATE_ENDED"
    Player.STATE_READY -> "STATE_READY"
    Player.STATE_BUFFERING -> "STATE_BUFFERING"
    else -> "Unknown"
  }
