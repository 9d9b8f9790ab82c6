package com.ixletor.vstb7.player.audio.browser.internal

/**
 * The log message to print video frame processing offset value.
 *
 * @param vfpoValue - video frame processing offset value
 * @return log message
 */
internal class VfpoValueLogMessage(private val vfpoValue: Long) : Function0<String> {

    /**
     * Text is built only when invoke runs, not at construction.
     */
    override fun invoke(): String = "VFPO Monitor: VFPO value $vfpoValue"
}
