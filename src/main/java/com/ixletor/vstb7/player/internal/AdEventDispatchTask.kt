/*
 * Relays numbered ad events to each live ad listener of the player: 401 and 402 signal break start
 * and end, 403 and 404 signal ad start and end, and 405 signals an ad error. Any other code does
 * nothing.
 */
package com.ixletor.vstb7.player.internal

import com.ixletor.vstb7.player.ad.AdBreakInfo
import com.ixletor.vstb7.player.ad.AdEventListener
import com.ixletor.vstb7.player.ad.AdInfo

internal fun dispatchAdEvent(event: Int, player: CorePlayer, eventData: Any?) =
    when (event) {
        // Break events pass null when the data is missing or of the wrong type. Codes 403 to 405
        // cast directly and throw on a mismatch, but only when a listener is registered.
        401 -> player.forEachAdEventListener {
            it.onAdBreakStart(eventData as? AdBreakInfo)
        }

        402 -> player.forEachAdEventListener {
            it.onAdBreakEnd(eventData as? AdBreakInfo)
        }

        403 -> player.forEachAdEventListener {
            it.onAdStart(eventData as AdInfo)
        }

        404 -> player.forEachAdEventListener {
            it.onAdEnd(eventData as AdInfo)
        }

        405 -> player.forEachAdEventListener {
            it.onAdError(eventData as com.ixletor.vstb7.error.Error)
        }

        else -> {
            // NO-OP
        }
    }
