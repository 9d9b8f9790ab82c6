/*
 * Reports heartbeat abort actions as errors through the supplied finalizer. handleAction traces
 * every action. Only ABORT_ROAMING, ABORT_NOT_ENTITLED and ABORT_BLACKOUT reach the finalizer.
 * Every other action ends after the trace and produces no callback. For each abort,
 * createHeartbeatActionError looks up the matching HeartbeatErrorCodes entry and builds an Error
 * from its message and its code with 0x20000 OR-ed in.
 */
package com.ixletor.vstb7.heartbeat.internal.action

import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.heartbeat.error.HeartbeatErrorCodes
import com.ixletor.vstb7.heartbeat.model.HeartbeatAction
import com.ixletor.vstb7.logging.Logger

internal class HeartbeatActionHandler {
    companion object {
        @JvmStatic
        fun handleAction(action: HeartbeatAction,
                         logger: Logger,
                         actionFinalizer: (Error) -> Unit) {
            logger.trace { "HeartbeatAction: ${action.name}" }

            when (action) {
                // These three actions are the only route to the finalizer; any other action falls
                // to the empty branch, so callers hear nothing for non-abort actions.
                HeartbeatAction.ABORT_ROAMING,
                HeartbeatAction.ABORT_NOT_ENTITLED,
                HeartbeatAction.ABORT_BLACKOUT -> actionFinalizer(
                        createHeartbeatActionError(action))
                else -> {}
            }
        }

        /**
         * It is reached only from the abort branch in handleAction, so each call gets one of the
         * three abort actions and picks a dedicated table entry.
         */
        private fun createHeartbeatActionError(heartbeatAction: HeartbeatAction): Error {
            return when (heartbeatAction) {
                HeartbeatAction.ABORT_ROAMING -> {
                    val errorCodes = HeartbeatErrorCodes.ACTION_ABORT_ROAMING
                    // All three branches transform the code the same way: the table code with the
                    // 0x20000 bit OR-ed in, so 0x07 becomes 0x20007.
                    val errorCode = errorCodes.errorCode or 0x20000
                    Error(errorCode, errorCodes.errorMessage)
                }
                HeartbeatAction.ABORT_NOT_ENTITLED -> {
                    val errorCodes = HeartbeatErrorCodes.ACTION_ABORT_NOT_ENTITLED
                    val errorCode = errorCodes.errorCode or 0x20000
                    Error(errorCode, errorCodes.errorMessage)
                }
                HeartbeatAction.ABORT_BLACKOUT -> {
                    val errorCodes = HeartbeatErrorCodes.ACTION_ABORT_BLACKOUT
                    val errorCode = errorCodes.errorCode or 0x20000
                    Error(errorCode, errorCodes.errorMessage)
                }

                // Default case should never be reached
                else -> Error(-1)
            }
        }
    }

}
