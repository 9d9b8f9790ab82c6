/*
 * Pairs a VAST tracking event type, defaulting to creativeView, with the URI to report to.
 */
package com.ixletor.vstb7.player.triton.internal.vast.model

data class VASTTrackingEvent(val type: String = "creativeView", val trackingResourceURI: String)
