/*
 * Chooses which ad UI to show: attribution, attribution plus countdown, or nothing.
 */
package com.ixletor.vstb7.player.ad

enum class IMAAdUIVisibilityPreference {
	AD_ATTRIBUTION,
	AD_ATTRIBUTION_AND_COUNTDOWN,
	NONE
}
