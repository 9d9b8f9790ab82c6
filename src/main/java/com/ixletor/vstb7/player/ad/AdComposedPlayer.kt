/*
 * Combines playback with ad management and holds ad event listeners as weak references, which
 * callers register, notify and unregister through the default methods below.
 */
package com.ixletor.vstb7.player.ad

import android.widget.FrameLayout
import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.ad.om.OpenMeasurementEventObserver
import com.ixletor.vstb7.player.model.PlayerContext
import java.lang.ref.WeakReference

interface AdComposedPlayer : Player, AdsManager {

    val adInsertionType: AdInsertionType?

    val adPlayerViews: List<FrameLayout>?

    @Deprecated("Deprecated")
    var adEventListener: AdEventListener?

    var adSessionId: String?

    val adListeners: MutableList<WeakReference<AdEventListener>>

    val playerContext: PlayerContext

    var omEventObserver: OpenMeasurementEventObserver?

    fun forEachAdListener(action: (AdEventListener) -> Unit) {
        // Iterates over an array copy, so an action that registers or unregisters listeners does
        // not disturb the loop; entries whose listener has been collected are skipped.
        adListeners.toTypedArray().forEach {
            it.get()?.let(action)
        }
    }

    fun registerAdListener(adListener: AdEventListener) {
        adListeners.add(WeakReference(adListener))
    }

    // Removes the given listener together with any listeners that were already collected.
    fun unregisterAdListener(adListener: AdEventListener) {
        adListeners.removeAll(
            adListeners.filter {
                // The match uses equals, so a listener that was registered twice, or any equal
                // one, is removed in full.
                it.get() == null || it.get() == adListener
            }.toList()
        )
    }

}
