/*
 * Boolean property that makes the adapter load its queued media items only when the value switches
 * from false to true; every other assignment does nothing.
 */
package com.ixletor.vstb7.player.audio.browser.internal

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

internal class LoadOnEnableObservable(
    initialValue : Boolean,
    private val adapter: AudioContentMediaControllerAdapter
) : ObservableProperty<Boolean>(initialValue) {
    override fun afterChange(property: KProperty<*>, oldValue: Boolean, newValue: Boolean) {
        if (oldValue != newValue && newValue) {
            adapter.loadMediaItems()
        }
    }
}
