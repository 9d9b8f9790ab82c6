/*
 * Relays ad-break and ad start/end broadcasts, delivered through LocalBroadcastManager, to ad
 * listeners held by weak reference. registerReceiver subscribes a receiver to the four ad tracking
 * actions, and onReceive picks the callback by action and calls it on each listener still
 * reachable. A listener that has been garbage-collected simply drops out of dispatch.
 */
package com.ixletor.vstb7.player.audio.browser.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.ResultReceiver
import com.ixletor.vstb7.player.ad.AdBreakInfo
import com.ixletor.vstb7.player.ad.AdEventListener
import com.ixletor.vstb7.player.ad.AdInfo
import com.ixletor.vstb7.player.ad.AdTrackingEvent
import com.ixletor.vstb7.player.audio.browser.service.audioServiceLogger
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.ConcurrentModificationException
import w1.LocalBroadcastManager

private const val RESULT_OK = 1

internal class AdvertisementReceiver : BroadcastReceiver() {

    private val listeners = ArrayList<WeakReference<AdEventListener>>()

    private fun forEachAdListener(action: (AdEventListener) -> Unit) {
        // Iterates a snapshot array, so a listener that adds or removes listeners from inside its
        // callback does not disturb this loop; cleared references are skipped.
        listeners.toTypedArray().mapNotNull { it.get() }.forEach(action)
    }

    fun addListener(listener: AdEventListener) {
        listeners.add(WeakReference(listener))
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        audioServiceLogger.trace { "Advertisement receiver ${intent?.action}" }

        intent?.also {
            it.action.also { action ->

                when (action) {
                    AdTrackingEvent.AD_BREAK_STARTED_EVENT.eventType -> {
                        val adBreakResultReceiver = it.getParcelableExtra<ResultReceiver>("resultReceiver")
                        // The sender is acknowledged with RESULT_OK before any listener runs, and
                        // only when it supplied a resultReceiver extra.
                        adBreakResultReceiver?.send(RESULT_OK, Bundle())
                        val adBreakInfo = it.getParcelableExtra<AdBreakInfo>("ad_break_info")
                        // A missing ad_break_info is passed on as null, whereas the ad start and
                        // end cases skip listeners entirely when ad_info is missing.
                        forEachAdListener { listener -> listener.onAdBreakStart(adBreakInfo) }
                    }

                    AdTrackingEvent.AD_BREAK_ENDED_EVENT.eventType -> {
                        val adBreakInfo = it.getParcelableExtra<AdBreakInfo>("ad_break_info")
                        forEachAdListener { listener -> listener.onAdBreakEnd(adBreakInfo) }
                    }

                    AdTrackingEvent.AD_STARTED_EVENT.eventType -> {
                        val adInfo = it.getParcelableExtra<AdInfo>("ad_info")
                        forEachAdListener { listener -> adInfo?.let(listener::onAdStart) }
                    }

                    AdTrackingEvent.AD_ENDED_EVENT.eventType -> {
                        val adInfo = it.getParcelableExtra<AdInfo>("ad_info")
                        forEachAdListener { listener -> adInfo?.let(listener::onAdEnd) }
                    }

                    else -> {
                    }
                }
            }
        }
    }

    /**
     * Registers the receiver passed in, not necessarily this instance, for exactly the four ad
     * tracking actions.
     */
    fun registerReceiver(context: Context, receiver: BroadcastReceiver) {
        val filter = IntentFilter()
        filter.addAction(AdTrackingEvent.AD_BREAK_STARTED_EVENT.eventType)
        filter.addAction(AdTrackingEvent.AD_BREAK_ENDED_EVENT.eventType)
        filter.addAction(AdTrackingEvent.AD_STARTED_EVENT.eventType)
        filter.addAction(AdTrackingEvent.AD_ENDED_EVENT.eventType)
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter)
    }

    fun removeListener(listener: AdEventListener) {
        try {
            listeners.removeAll(
                    listeners.toTypedArray()
                            .filterNot {
                                // Keeps entries that are cleared or point at the given listener,
                                // so removeAll drops both. For example, [A, cleared, B] with A
                                // removed leaves [B].
                                it.get() != null && it.get() != listener
                            }
            )

        } catch (exception: ConcurrentModificationException) {
            // A ConcurrentModificationException is only logged at trace level and is not rethrown.
            audioServiceLogger.trace { "Exception in removing the listener${exception.stackTraceToString()}" }
        }
    }

    fun unregisterReceiver(context: Context, receiver: BroadcastReceiver) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver)
    }
}
