/*
 * Fans each AdEventListener callback out to every registered listener, holding the listeners
 * weakly and dispatching on the main thread through forEachAdListener. The latest cue points are
 * remembered so that a listener registered later receives them at once. It also holds the stream
 * loading error and inactive-stream flag that AdsLoaderManager sets and IMADaiAdsPlayer reads when
 * listeners register. Dispatch copies the list to an array first, so listeners added or removed
 * during a callback do not disturb the current pass.
 */
package com.ixletor.vstb7.player.ima.internal.sdk

import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.player.ad.AdBreakInfo
import com.ixletor.vstb7.player.ad.AdEventListener
import com.ixletor.vstb7.player.ad.AdInfo
import com.ixletor.vstb7.player.ad.AdProgressInfo
import com.ixletor.vstb7.player.ad.AdTrackingEvent
import java.lang.ref.WeakReference
import java.util.ArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * AdEventListener proxy to propagate to all registered ADEventListener implementations.
 * It also keeps the last cue points received and the last stream loading [Error], and handles
 * dispatch of all event callbacks on the Main Thread.
 */
class AdEventListenerProxy : AdEventListener {
    /**
     * A listener freed by the garbage collector is skipped at dispatch and pruned by
     * unregisterAdListener.
     */
    private val adListeners = ArrayList<WeakReference<AdEventListener>>()
    private val coroutineScope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    //Last received cuePoints.
    private var cuePoints: LongArray? = null

    /**
     * Set when the stream URL times out; while it is set, IMADaiAdsPlayer hands it to new
     * listeners instead of registering them.
     */
    private var streamLoadingErrorInner: Error? = null

    internal fun getStreamLoadingError() = streamLoadingErrorInner

    internal fun setStreamLoadingError(error: Error?) {
        streamLoadingErrorInner = error
    }

    internal var isStreamInactiveError = false

    internal fun forEachAdListener(action: (AdEventListener) -> Unit) {
        // Main.immediate runs the loop inline when already on the main thread and posts it
        // otherwise; the SupervisorJob scope keeps one failed dispatch from cancelling later ones.
        coroutineScope.launch(Dispatchers.Main.immediate) {
            val elements = adListeners.toTypedArray()
            for (element in elements) {
                val adListener = element.get()
                if (adListener != null) {
                    action(adListener)
                }
            }
        }
    }

    override fun onAdBreakEnd(adBreakInfo: AdBreakInfo?) {
        forEachAdListener { adListener -> adListener.onAdBreakEnd(adBreakInfo) }
    }

    override fun onAdBreakStart(adBreakInfo: AdBreakInfo?) {
        forEachAdListener { adListener -> adListener.onAdBreakStart(adBreakInfo) }
    }

    override fun onAdCuePointsAvailable(cuePoints: LongArray) {
        // Stored before dispatch so that listeners registered after this get a replay.
        this.cuePoints = cuePoints
        forEachAdListener { adListener -> adListener.onAdCuePointsAvailable(cuePoints)}
    }

    override fun onAdEnd(adInfo: AdInfo) {
        forEachAdListener { adListener -> adListener.onAdEnd(adInfo) }
    }

    override fun onAdError(error: Error) {
        forEachAdListener { adListener -> adListener.onAdError(error) }
    }

    override fun onAdPlaybackProgress(adProgresInfo: AdProgressInfo) {
        forEachAdListener { adListener -> adListener.onAdPlaybackProgress(adProgresInfo) }
    }

    override fun onAdRawEvent(adRawEvent: Any) {
        forEachAdListener { adListener -> adListener.onAdRawEvent(adRawEvent) }
    }

    override fun onAdStart(adInfo: AdInfo) {
        forEachAdListener { adListener -> adListener.onAdStart(adInfo) }
    }

    override fun onAdTrackingEvent(adTrackingEvent: AdTrackingEvent) {
        forEachAdListener { adListener -> adListener.onAdTrackingEvent(adTrackingEvent) }
    }

    fun registerAdListener(adListener: AdEventListener) {
        adListeners.add(WeakReference(adListener))
        // Only the newly added listener receives the replay.
        cuePoints?.let { points ->
            coroutineScope.launch(Dispatchers.Main.immediate) { adListener.onAdCuePointsAvailable(points) }
        }
    }

    fun unregisterAdListener(adListener: AdEventListener) {
        // Collect the weak references whose get() is the adListener passed.
        // Also, if some previous get() has been garbage collected, such a dangling weak reference will also be cleaned up here.

        val weakReferenceDanglingList = adListeners
            .filter { null == it.get() || it.get() == adListener }

        // Also removes every duplicate registration of the same listener.
        adListeners.removeAll(weakReferenceDanglingList)
    }
}
