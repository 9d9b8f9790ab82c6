/*
 * Wraps a read channel in a new channel that copies its bytes across and tells a listener the
 * running total after each chunk.
 */
package app.http

import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.pool.ByteArrayPool
import io.ktor.utils.io.pool.ObjectPool
import io.ktor.utils.io.readAvailable
import io.ktor.utils.io.writer
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.GlobalScope

internal fun ByteReadChannel.observable(
    context: CoroutineContext,
    contentLength: Long?,
    listener: suspend (bytesSentTotal: Long, contentLength: Long) -> Unit
): ByteReadChannel {
    return GlobalScope.writer(context, autoFlush = true) {
        val pool: ObjectPool<ByteArray> = ByteArrayPool
        val buffer = pool.borrow()
        // An unknown content length reaches the listener as -1.
        val length = contentLength ?: -1L

        var copied = 0L

        try {
            while (!isClosedForRead) {
                val rc = this@observable.readAvailable(buffer)
                // A negative count means the source has reached end of input.
                if (rc < 0) break
                channel.writeFully(buffer, 0, rc)

                copied += rc
                listener(copied, length)
            }

            // Passing the source's close cause on makes the copy fail the same way when the source
            // failed; null closes it normally.
            val lastException = closedCause
            channel.close(lastException)
            // Report progress once when the source closed normally without any data.
            if (lastException == null && copied == 0L) {
                listener(copied, length)
            }
        } finally {
            pool.recycle(buffer)
        }
    }.channel
}
