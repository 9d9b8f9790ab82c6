/*
 * Builds an AdPlaybackPolicy from a React Native config map for five rules. Each rule starts from
 * the integer default the caller passes and is overridden when the config holds a recognised rule
 * name for it. The rules are read independently: each key's string is matched against a fixed set
 * of names, and each name maps to one integer code. Parsing happens once per call, and every rule
 * is logged with its final value.
 */
package com.ixletor.playback

import android.util.Log
import com.facebook.react.bridge.ReadableMap
import com.ixletor.vstb7.player.ad.AdPlaybackPolicy

/**
 * Creates [AdPlaybackPolicy] with playback rule variables according to given
 * [playerConfig] which is readable map object containing custom ad playback rules and
 * given default AdPlaybackPolicy Constants as Integers
 *
 * @param playerConfig [ReadableMap]
 * @param defaultAutoSeekRule [Int]
 * @param defaultFastForwardRule [Int]
 * @param defaultInterruptRule [Int]
 * @param defaultRepeatRule [Int]
 * @param defaultRewindRule [Int]
 * @return [AdPlaybackPolicy] object
 */
fun createAdPlaybackPolicy(playerConfig: ReadableMap, defaultAutoSeekRule: Int,
                           defaultFastForwardRule: Int, defaultInterruptRule: Int,
                           defaultRepeatRule: Int, defaultRewindRule: Int): AdPlaybackPolicy {
    // Working copies start at the caller's defaults, so a missing key or an unrecognised name
    // leaves that default in place.
    var fastForwardRule = defaultFastForwardRule
    var rewindRule: Int = defaultRewindRule
    var interruptRule: Int = defaultInterruptRule
    var autoSeekRule: Int  = defaultAutoSeekRule
    var repeatRule: Int = defaultRepeatRule

    // The when has no else branch, so a string such as "AUTO_SEEK_FOO" matches nothing,
    // autoSeekRule keeps its default, and the log line that follows prints that default.
    playerConfig.getString(PLAYER_ARG_AUTOSEEK_RULE)?.let { ruleValue ->
        when (ruleValue) {
            "AUTO_SEEK_SKIP_ALL" -> {
                autoSeekRule = 400
            }
            "AUTO_SEEK_PLAY_PREROLL" -> {
                autoSeekRule = 401
            }
            "AUTO_SEEK_PLAY_MIDROLL" -> {
                autoSeekRule = 402
            }
            "AUTO_SEEK_PLAY_ALL" -> {
                autoSeekRule = 403
            }
        }
        // The elvis branch after this block runs only when getString yields null, because the let
        // block ends in Log.d's non-null Int. The two messages therefore tell an absent key apart
        // from a present one.
        Log.d("AdPlaybackPolicy", "AutoSeekRule set to: $autoSeekRule")
    } ?: Log.d("AdPlaybackPolicy","AutoSeekRule is defaulting to $autoSeekRule")

    // Name matching is exact and case-sensitive; for example, "trick_fw_play_all" is ignored and
    // the default is kept.
    playerConfig.getString(PLAYER_ARG_FASTFORWARD_RULE)?.let { ruleValue ->
        when (ruleValue) {
            "TRICK_FW_PLAY_ALL" -> {
                fastForwardRule = 100
            }
            "TRICK_FW_PLAY_FIRST" -> {
                fastForwardRule = 101
            }
            "TRICK_FW_PLAY_LAST" -> {
                fastForwardRule = 102
            }
            "TRICK_FW_SKIP_ALL" -> {
                fastForwardRule = 103
            }
        }
        Log.d("AdPlaybackPolicy", "FastForwardRule set to: $fastForwardRule")
    } ?: Log.d("AdPlaybackPolicy","FastForwardRule is defaulting to $fastForwardRule")

    // Only three interrupt names are recognised; any other string leaves defaultInterruptRule
    // unchanged.
    playerConfig.getString(PLAYER_ARG_INTERRUPT_RULE)?.let { ruleValue ->
        when (ruleValue) {
            "INTERRUPT_SKIP" -> {
                interruptRule = 300
            }
            "INTERRUPT_RESTART" -> {
                interruptRule = 301
            }
            "INTERRUPT_RESUME" -> {
                interruptRule = 302
            }
        }
        Log.d("AdPlaybackPolicy","InterruptRule set to: $interruptRule")
    } ?: Log.d("AdPlaybackPolicy","InterruptRule is defaulting to $interruptRule")

    // Only two repeat names are recognised; any other value keeps defaultRepeatRule.
    playerConfig.getString(PLAYER_ARG_REPEAT_RULE)?.let { ruleValue ->
        when (ruleValue) {
            "REPEAT_ALWAYS_PLAY" -> {
                repeatRule = 500
            }
            "REPEAT_PLAY_ONCE" -> {
                repeatRule = 501
            }
        }
        Log.d("AdPlaybackPolicy","RepeatRule set to: $repeatRule")
    } ?: Log.d("AdPlaybackPolicy","RepeatRule is defaulting to $repeatRule")

    // The rewind cases are listed out of numeric order. The mapping, not the order, decides the
    // code, so TRICK_RW_PLAY_ALL still yields 200.
    playerConfig.getString(PLAYER_ARG_REWIND_RULE)?.let { ruleValue ->
        when (ruleValue) {
            "TRICK_RW_PLAY_FIRST" -> {
                rewindRule = 201
            }
            "TRICK_RW_PLAY_ALL" -> {
                rewindRule = 200
            }
            "TRICK_RW_PLAY_LAST" -> {
                rewindRule = 202
            }
            "TRICK_RW_SKIP_ALL" -> {
                rewindRule = 203
            }
        }
        Log.d("AdPlaybackPolicy","RewindRule set to: $rewindRule")
    } ?: Log.d("AdPlaybackPolicy","RewindRule is defaulting to $rewindRule")

    // The resolved rules reach the caller only through this returned object; nothing is stored
    // anywhere else by this function.
    return object: AdPlaybackPolicy{
        override val autoSeekRule: Int
            get() {
                return autoSeekRule
            }

        override val fastForwardRule: Int
            get() {
                return fastForwardRule
            }

        override val interruptRule: Int
            get() {
                return interruptRule
            }

        override val repeatRule: Int
            get() {
                return repeatRule
            }

        override val rewindRule: Int
            get() {
                return rewindRule
            }

        override fun setAdPlaybackRules(
            fastForwardRule: Int,
            rewindRule: Int,
            interruptRule: Int,
            autoSeekRule: Int,
            repeatRule: Int
        ) {
            // Rules are fixed when the policy is created
        }

    }
}

/**
 * ***********
 * Player configuration property constants
 * ***********
 */
internal const val PLAYER_ARG_AUTOSEEK_RULE = "autoSeekRule"
/**
 * Each of these keys is looked up in playerConfig and is expected to hold a rule name string, not
 * a numeric code.
 */
internal const val PLAYER_ARG_FASTFORWARD_RULE = "fastForwardRule"
internal const val PLAYER_ARG_INTERRUPT_RULE = "interruptRule"
internal const val PLAYER_ARG_REPEAT_RULE = "repeatRule"
internal const val PLAYER_ARG_REWIND_RULE = "rewindRule"
