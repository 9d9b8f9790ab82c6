package com.ixletor.vstb7.player.promo

import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.PlaybackPolicyHandler
import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.PlayerBuilder
import com.ixletor.vstb7.player.ad.AdComposedPlayer
import com.ixletor.vstb7.player.ad.AdPlaybackPolicy
import com.ixletor.vstb7.player.ad.cuepoint.policy.DefaultAdCuePointPlaybackPolicy
import com.ixletor.vstb7.player.ad.cuepoint.policy.DefaultAdCuePointPlaybackPolicyHandler
import com.ixletor.vstb7.player.internal.promo.PromoPlayer
import com.ixletor.vstb7.player.internal.promo.defaultPlayerLogger

/**
 * The promo list is checked in each build overload, not here, so an empty list only fails when
 * build is called.
 */
class PromoPlayerBuilder(private val promos: List<Promo>) : PlayerBuilder() {

    /**
     * constructs an [AdComposedPlayer] from the given player and this builder's promo list,
     * playing the promos back based on the playback policy.
     * Fails with [IllegalStateException] if the promo list is empty.
     */
    fun build(
        player: Player,
        adPlaybackPolicy: AdPlaybackPolicy = DefaultAdCuePointPlaybackPolicy(),
        playbackPolicyHandlerListener: PlaybackPolicyHandler.Listener? = null,
        logger: Logger = defaultPlayerLogger
    ): AdComposedPlayer {
        // This throws IllegalStateException before any player is created.
        check(promos.isNotEmpty())
        // The listener may stay null here, since it is passed through unchanged.
        return PromoPlayer(
            player,
            promos,
            adPlaybackPolicy,
            playbackPolicyHandlerListener = playbackPolicyHandlerListener,
            logger = logger
        )
    }

    /**
     * constructs a [PromoPlayer] from the given player and this builder's promo list,
     * playing the promos back based on the playback policy handler.
     * Fails with [IllegalStateException] if the promo list is empty.
     */
    internal fun build(
        player: Player,
        playbackPolicyHandler: PlaybackPolicyHandler = DefaultAdCuePointPlaybackPolicyHandler(
            player,
            PromoAdPlaybackPolicy()
        ),
        logger: Logger = defaultPlayerLogger
    ): PromoPlayer {
        // The default handler of this overload uses PromoAdPlaybackPolicy, unlike the
        // DefaultAdCuePointPlaybackPolicy default of the other overload.
        check(promos.isNotEmpty())
        // The listener is taken from the handler, so events reach whichever listener the handler
        // already holds.
        return PromoPlayer(
            player,
            promos,
            playbackPolicyHandler = playbackPolicyHandler,
            playbackPolicyHandlerListener = playbackPolicyHandler.listener,
            logger = logger
        )
    }
}
