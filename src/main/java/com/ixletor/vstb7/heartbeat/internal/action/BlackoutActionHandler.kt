/*
 * Turns a blackout decision into a call of the supplied finalizer that pairs blackout metadata
 * with an optional error. handleAction traces the action and then branches. For DENY and
 * ALLOW_WITH_UPGRADE it builds an error through createBlackoutError and puts the program id in the
 * metadata. For ALLOW it passes metadata without the program id and a null error. The finalizer is
 * invoked synchronously, before handleAction returns.
 */
package com.ixletor.vstb7.heartbeat.internal.action

import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.heartbeat.error.HeartbeatErrorCodes
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.event.BlackoutAction
import com.ixletor.vstb7.player.event.BlackoutMetadata

internal class BlackoutActionHandler {
    companion object {
        @JvmStatic
        fun handleAction(
                action: BlackoutAction,
                programId: String?,
                logger: Logger,
                actionFinalizer: (BlackoutMetadata, Error?) -> Unit) {
            logger.trace { "BlackoutAction: ${action.name}" }
            when (action) {
                BlackoutAction.DENY -> {
                    val error = createBlackoutError(action)
                    // DENY and ALLOW_WITH_UPGRADE both hand the finalizer a non-null error, so an
                    // upgrade-allowed blackout still reaches the caller as a failure.
                    actionFinalizer(BlackoutMetadata(action, programId), error)
                }
                BlackoutAction.ALLOW_WITH_UPGRADE -> {
                    val error = createBlackoutError(action)
                    actionFinalizer(BlackoutMetadata(action, programId), error)
                }
                BlackoutAction.ALLOW -> {
                    // ALLOW is the only path with a null error, and its metadata carries no
                    // program id even when one was supplied.
                    actionFinalizer(BlackoutMetadata(action), null)
                }
            }
        }

        private fun createBlackoutError(blackoutAction: BlackoutAction): Error {
            val errorCodes =
                    if (blackoutAction == BlackoutAction.ALLOW_WITH_UPGRADE)
                        HeartbeatErrorCodes.BLACKOUT_ALLOW_UPGRADE_FAILURE
                    else
                        HeartbeatErrorCodes.BLACKOUT_DENY_FAILURE
            // OR-ing sets the 0x20000 bit and keeps the table code's other bits; a code of 0x15
            // becomes 0x20015, and a code that already has the bit is unchanged.
            val errorCode = errorCodes.errorCode or 0x20000
            // The message comes from the same table entry chosen above, so the code and the
            // message always belong together.
            return if (blackoutAction == BlackoutAction.ALLOW_WITH_UPGRADE)
                Error(errorCode,
                      HeartbeatErrorCodes.BLACKOUT_ALLOW_UPGRADE_FAILURE.errorMessage)
            else Error(errorCode, HeartbeatErrorCodes.BLACKOUT_DENY_FAILURE.errorMessage)
        }
    }

}
