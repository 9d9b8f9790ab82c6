package com.ixletor.vstb7.player.ad.om

import com.ixletor.vstb7.player.ad.AdTrackingEvent

/**
 * Allows an interested party to be notified when an ad verification has started/ended
 * or when an ad tracking event has been fired.
 */
interface OpenMeasurementEventObserver {
    /**
     * Receives every verification for the ad, together with its VAST and video properties.
     */
    fun onAdVerificationStart(adVerifications: List<AdVerification>,
                              vastProperties: VASTProperties,
                              adVideoProperties: AdVideoProperties)
    fun onAdVerificationEnd()
    fun onAdTrackingEvent(adTrackingEvent: AdTrackingEvent)
}
