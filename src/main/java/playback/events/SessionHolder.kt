/*
 * Keeps at most one Session, created on demand by getSession with the current time and a random
 * id, until clearSession drops it.
 */
package playback.events

import adapter.randomId
import time.Clock

class SessionHolder {
    data class Session(
        val time: Long = Clock.now(),
        val id: String = randomId()
    )

    private var session: Session? = null

    fun getSession(): Session = session ?: Session().also { session = it }
    fun clearSession() { session = null }
    fun hasSession(): Boolean = session != null
}
