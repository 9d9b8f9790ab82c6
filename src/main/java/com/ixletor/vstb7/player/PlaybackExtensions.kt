/*
 * Builds playback errors whose codes carry the 0x400000 bit, and wraps a Player as a
 * ComposablePlayer.
 */
package com.ixletor.vstb7.player

import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.error.ExceptionalError
import com.ixletor.vstb7.player.internal.CompositePlayer

/**
 * The code is OR-ed in, so 0x12 becomes 0x400012, and a code that already has 0x400000 set stays
 * the same.
 */
fun playbackError(errorCode: Int,
                  errorMessage: String = "Unknown Error Occurred",
                  contextDescription: String? = null,
                  internalError: Error? = null): Error =
        Error(0x400000 or errorCode, errorMessage, contextDescription, internalError)

/**
 * Uses the same code rule, but keeps the exception as the cause.
 */
fun playbackError(errorCode: Int,
                  errorMessage: String = "Unknown Error Occurred",
                  exception: Exception): ExceptionalError =
        Error(0x400000 or errorCode, errorMessage, exception)

/**
 * Delegates to CompositePlayer around the given player.
 */
fun composablePlayerWith(player: Player): ComposablePlayer = CompositePlayer(player)
