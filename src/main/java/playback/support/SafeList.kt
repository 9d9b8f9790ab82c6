package playback.support

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SafeList<T> {
    private val mutex = Mutex()
    private val items = ArrayList<T>()

    /**
     * Every mutation of items holds the mutex.
     */
    suspend fun add(item: T) = mutex.withLock {
        items.add(item)
        // Keeps the result Unit instead of add's Boolean.
        Unit
    }

    suspend fun addAll(other: SafeList<T>) {
        mutex.withLock {
            items.addAll(other.items)
        }
    }

    suspend fun clear() = mutex.withLock {
        items.clear()
        Unit
    }

    val isEmpty: Boolean
        get() = items.isEmpty()

    /**
     * Snapshot & clear items for pooling.
     * Returns a copy of the list and removes entries from the SafeList.
     */
    suspend fun pooledList(): List<T> {
        // The copy is taken under the lock, so later changes do not affect the returned list.
        val copy = mutex.withLock { items.toList().also { items.clear() } }
        // clear() takes the mutex itself. Mutex is not reentrant, so items are cleared
        // directly inside withLock.
        return copy
    }
}
