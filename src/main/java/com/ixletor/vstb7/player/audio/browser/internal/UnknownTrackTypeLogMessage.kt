package com.ixletor.vstb7.player.audio.browser.internal

/**
 * The purpose of this function is to log a message stating that the active track has been changed, however the track is
 * unknown.
 *
 * @param track - the track that has been selected.
 */
internal class UnknownTrackTypeLogMessage(private val track: Any?) : Function0<String> {

    /**
     * A null track is printed as the text "null".
     */
    override fun invoke(): String = "Active track of unknown type just got selected: $track"
}
