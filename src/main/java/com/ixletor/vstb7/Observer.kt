/*
 * Callback contract for QPDataBus, invoked after a key is added or removed.
 */
package com.ixletor.vstb7

interface Observer {
    fun onAddition(key: String, value: Any)
    fun onRemoval(key: String)
}
