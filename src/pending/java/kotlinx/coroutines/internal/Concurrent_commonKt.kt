/*
 * value maps to AtomicReference get and set; loop calls block forever with the current value and
 * exits only by a return or a throw.
 */
package kotlinx.coroutines.internal

import java.util.concurrent.atomic.AtomicReference

internal var <T> AtomicReference<T>.value: T
    get() = get()
    set(value) = set(value)

internal inline fun <T> AtomicReference<T>.loop(block: (AtomicReference<T>, T) -> Unit) {
    while (true) block.invoke(this, value)
}
