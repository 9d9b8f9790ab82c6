/*
 * Holds the five ad playback rules that AdPlaybackPolicy declares, each an Int constant of that
 * interface. Outside code can change them only through setAdPlaybackRules, which overwrites all
 * five together, so a caller that wants to change one rule must pass the current values of the
 * other four.
 */
package com.ixletor.vstb7.player.ad.cuepoint.policy

import com.ixletor.vstb7.player.ad.AdPlaybackPolicy

/**
 * The ad playback policy used when none is given: it starts with the default rules of
 * [AdPlaybackPolicy.setAdPlaybackRules], which replaces all five.
 */
class DefaultAdCuePointPlaybackPolicy : AdPlaybackPolicy {

    override var fastForwardRule: Int = AdPlaybackPolicy.TRICK_FW_PLAY_ALL
        private set
    override var rewindRule: Int = AdPlaybackPolicy.TRICK_RW_PLAY_ALL
        private set
    override var interruptRule: Int = AdPlaybackPolicy.INTERRUPT_RESUME
        private set
    override var autoSeekRule: Int = AdPlaybackPolicy.AUTO_SEEK_PLAY_ALL
        private set
    override var repeatRule: Int = AdPlaybackPolicy.REPEAT_PLAY_ONCE
        private set

    override fun setAdPlaybackRules(
        fastForwardRule: Int,
        rewindRule: Int,
        interruptRule: Int,
        autoSeekRule: Int,
        repeatRule: Int
    ) {
        this.fastForwardRule = fastForwardRule
        this.rewindRule = rewindRule
        this.interruptRule = interruptRule
        this.autoSeekRule = autoSeekRule
        this.repeatRule = repeatRule
    }
}
