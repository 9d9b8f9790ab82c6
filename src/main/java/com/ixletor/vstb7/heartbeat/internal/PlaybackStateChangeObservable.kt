/*
 * Records in the manager whether each assignment changed the playback state.
 */
package com.ixletor.vstb7.heartbeat.internal

import com.ixletor.vstb7.player.model.PlaybackState
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

internal class PlaybackStateChangeObservable(
    initialValue: PlaybackState?,
    private val impl: HeartbeatManagerImpl
) : ObservableProperty<PlaybackState?>(initialValue) {
    override fun afterChange(property: KProperty<*>, oldValue: PlaybackState?, newValue: PlaybackState?) {
        // Assigning an equal state, null to null included, sets the flag to false.
        impl.isPlaybackStateChanged = oldValue != newValue
    }
}
