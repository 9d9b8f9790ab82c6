/*
 * Wraps a SharedFlow, delegating all SharedFlow members to it, and adds watch, which runs a
 * callback for each emission until the returned Closeable is closed.
 */
package adapter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import java.io.Closeable

class CSharedFlow<T: Any>(origin: SharedFlow<T>) : SharedFlow<T> by origin {

    fun watch(block: (T) -> Unit): Closeable {
        // The scope is built on this Job, so cancelling it in close stops the launched collection.
        val scopeContext = Job()
        CoroutineScope(mainDispatcher + scopeContext)
            .let { scope ->
            onEach { block(it) }
                .launchIn(scope)
        }

        return object : Closeable {
            override fun close() {
                scopeContext.cancel()
            }
        }
    }
}
