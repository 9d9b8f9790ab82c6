/*
 * By default, cuePoints reads empty and ignores writes, and both actions do nothing.
 */
package com.ixletor.vstb7.player.ad

interface AdsManager {
	var cuePoints: List<Long>
		get(){ return emptyList() }
		set(value) { }

	fun skipAd() { }
	fun discardAdBreak() { }
}
