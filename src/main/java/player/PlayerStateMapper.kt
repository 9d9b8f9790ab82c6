/*
 * Maps a numeric code to a PlayerState, treating unknown codes as Idle.
 */
package player

fun stateForCode(code: Int):PlayerState = when(code) {
    2 -> PlayerState.Buffering
    3 -> PlayerState.Ready
    4 -> PlayerState.Ended
    else -> PlayerState.Idle
}
