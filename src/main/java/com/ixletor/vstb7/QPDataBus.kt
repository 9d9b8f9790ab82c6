/*
 * Keeps a process-wide map from string keys to weakly held values and notifies registered
 * observers of additions and removals. A value can be garbage-collected while its key is still
 * listed, and get then returns null.
 */
package com.ixletor.vstb7

import androidx.annotation.Keep
import java.lang.ref.WeakReference

@Suppress("unused")
@Keep
object QPDataBus {
    private val dataBus: HashMap<String, WeakReference<Any>> by lazy { hashMapOf<String, WeakReference<Any>>() }
    /**
     * Observers are held strongly and can be registered more than once, with each registration
     * getting its own notification.
     */
    private val observers: ArrayList<Observer> by lazy { arrayListOf<Observer>() }

    private fun notifyObserversForAddition(key: String, reference: WeakReference<Any>) {
        observers.forEach { observer -> reference.get()?.let { observer.onAddition(key, it) } }
    }

    private fun notifyObserversForRemoval(key: String) {
        observers.forEach { observer -> observer.onRemoval(key) }
    }

    fun add(key: String, value: Any) {
        dataBus[key] = WeakReference<Any>(value)
        dataBus[key]?.let { notifyObserversForAddition(key, it) }
    }

    operator fun get(key: String): Any? {
        var toReturn: Any? = null
        if (dataBus.containsKey(key)) {
            toReturn = dataBus[key]?.get()
        }
        return toReturn
    }

    fun registerObserver(observer: Observer) {
        observers.add(observer)
    }

    fun remove(key: String) {
        // Any key still in the map notifies, even when its value has already been collected.
        if (dataBus.containsKey(key)) {
            dataBus.remove(key)
            notifyObserversForRemoval(key)
        }
    }

    fun removeObserver(observer: Observer) {
        // Only the first matching registration is removed, so an observer registered twice stays
        // registered once.
        val index = observers.indexOf(observer)
        // Observers that were never registered are ignored
        if (index >= 0) {
            observers.removeAt(index)
        }
    }
}
