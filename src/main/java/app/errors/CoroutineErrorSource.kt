package app.errors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharedFlow

/**
 * Pairs a scope with a stream of its uncaught errors.
 */
interface CoroutineErrorSource {

    /**
     * [SharedFlow] of uncaught errors acquired after an exception occurs.
     */
    val errors: SharedFlow<Throwable>

    /**
     * Instance of [CoroutineScope] that use [SupervisorJob] as its root.
     */
    val coroutineScope: CoroutineScope
}
