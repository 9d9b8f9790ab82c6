/*
 * Holds one track's bitrate and video height and width as values.
 */
package player

data class TrackInfo(val bitrate: Int,  val height: Int, val width: Int)
