package com.ixletor.vstb7.player.ad

import android.os.Looper
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.model.BufferingState
import com.ixletor.vstb7.player.model.PlaybackState
import com.ixletor.vstb7.player.model.SeekingState
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Shadows.shadowOf

/** What the ad tests share: a recorder of the ad and player events (as AdPlayerListener hears them) and a wait. */
internal class AdEvents : AdEventListener, Player.Listener {
    val events = CopyOnWriteArrayList<String>()
    val errors = CopyOnWriteArrayList<Error>()
    @Volatile var cuePoints: List<Long> = emptyList()
    @Volatile var state: PlaybackState? = null

    override fun onAdCuePointsAvailable(cuePoints: LongArray) {
        this.cuePoints = cuePoints.toList()
    }
    override fun onAdBreakStart(adBreakInfo: AdBreakInfo?) {
        events.add("breakStart ${adBreakInfo?.contentTimePosition}")
    }
    override fun onAdStart(adInfo: AdInfo) {
        events.add("adStart ${adInfo.adID}")
    }
    override fun onAdEnd(adInfo: AdInfo) {
        events.add("adEnd ${adInfo.adID}")
    }
    override fun onAdBreakEnd(adBreakInfo: AdBreakInfo?) {
        events.add("breakEnd ${adBreakInfo?.contentTimePosition}")
    }
    override fun onAdTrackingEvent(adTrackingEvent: AdTrackingEvent) {
        if (adTrackingEvent == AdTrackingEvent.AD_SKIPPED_EVENT) events.add("skipped")
    }
    override fun onAdError(error: Error) {
        errors.add(error)
    }
    override fun onError(error: Error) {
        errors.add(error)
    }
    override fun onStateChange(playbackState: PlaybackState, bufferingState: BufferingState, seekingState: SeekingState) {
        state = playbackState
    }

    override fun toString() = "events=$events errors=$errors cuePoints=$cuePoints state=$state"
}

/** Runs the main looper (its clock moving with real time) until the condition holds. */
internal fun waitUntil(what: String, timeoutMs: Long = 20_000, seen: Any? = null, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what ($seen)" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(5)
    }
}
