/*
 * Peels cancellation wrappers to reach the first other cause; returns the receiver on a self-cause
 * or an empty chain.
 */
package app.http

import java.util.concurrent.CancellationException

internal fun Throwable.unwrapCancellation(): Throwable {
    var current: Throwable? = this
    while (current is CancellationException) {
        if (current == current.cause) return this
        current = current.cause
    }
    return current ?: this
}
