/*
 * Exposes player-creation helpers as static members of the companion, so Java callers can use
 * PlatformPlayer.createPlayerBuilder() without going through Companion. It can hand out a fresh
 * builder, wrap a finished Player as a ComposablePlayer, or create the default DRM delegate.
 */
package com.ixletor.vstb7.platform.player

import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.platform.ContentAuthorizer
import com.ixletor.vstb7.platform.model.LicenseRefreshAsset
import com.ixletor.vstb7.platform.player.internal.defaultPlatformPlayerLogger
import com.ixletor.vstb7.platform.player.internal.drm.DefaultDRMDelegate
import com.ixletor.vstb7.player.ComposablePlayer
import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.PlayerBuilder
import com.ixletor.vstb7.player.composablePlayerWith
import com.ixletor.vstb7.player.drm.DRMDelegate

class PlatformPlayer {
    companion object {
        @JvmStatic
        fun createPlayerBuilder(): PlayerBuilder = PlayerBuilder()
        @JvmStatic
        fun composablePlayer(player: Player): ComposablePlayer = composablePlayerWith(player)

        /**
         * By default the delegate gets the shared lazily created logger, and no authorizer or
         * refresh asset.
         */
        @JvmStatic
        fun defaultDRMDelegate(
            logger: Logger = defaultPlatformPlayerLogger,
            contentAuthorizer: ContentAuthorizer? = null,
            licenseRefreshAsset: LicenseRefreshAsset? = null
        ): DRMDelegate = DefaultDRMDelegate(logger, contentAuthorizer, licenseRefreshAsset)
    }
}
