package com.ixletor.vstb7.player.audio.browser

import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.MediaPlaylistItem
import com.ixletor.vstb7.player.NetworkStack
import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.audio.PlayerNotificationProperties
import com.ixletor.vstb7.player.audio.browser.internal.CoreAudioPlayer
import com.ixletor.vstb7.player.audio.browser.internal.coreAudioPlayerLogger
import com.ixletor.vstb7.player.model.PlaybackProperties
import com.ixletor.vstb7.player.model.SeekPreference
import com.ixletor.vstb7.util.applicationContext

/**
 * Builder class for [Player] that helps in building an audio player.
 */
class AudioPlayerServiceBuilder {

    /**
     * Default properties apply unless playbackProperties is called. Each setter call replaces the
     * previous value.
     */
    private var playbackProperties: PlaybackProperties = PlaybackProperties()
    /**
     * Defaults to the audio player's own logger until the host app supplies one.
     */
    private var logger: Logger = coreAudioPlayerLogger

    private var userAgent: String? = null
    /**
     * The single item and the list are independent. Either one satisfies build(), and both are
     * handed to the player as set.
     */
    private var mediaPlaylistItem: MediaPlaylistItem? = null
    private var mediaPlaylistItems: List<MediaPlaylistItem>? = null

    /**
     * Playback on insecure devices stays allowed until enableSecurityChecks is called.
     */
    private var allowPlaybackOnInsecureDevice: Boolean = true
    /**
     * Empty until enableSecurityChecks receives a non-null list.
     */
    private var additionalSecurityPolicy: List<Int> = listOf()

    private var repeatPlaybackOnStreamEnd: Boolean = false

    private var networkStack: NetworkStack = NetworkStack.BUILT_IN

    /**
     * Left null unless seekPreference is called, and passed to the player as is.
     */
    private var seekPreference: SeekPreference? = null

    private var playerNotificationProperties: PlayerNotificationProperties? = null

    /**
     * Null means not set. It is passed on as null rather than being turned into false.
     */
    private var isPlayerForHeadUnit: Boolean? = null

    /**
     * Builds instance of [Player] with provided configuration by user.
     *
     * @return instance of player
     */
    fun build(): Player {
        // Throws IllegalStateException unless the player is for a head unit or has media. An empty
        // list alone fails, and a null head-unit flag counts the same as false here.
        check(isPlayerForHeadUnit == true || mediaPlaylistItem != null || !mediaPlaylistItems.isNullOrEmpty())

        return CoreAudioPlayer(
            appContext = applicationContext,
            mediaPlaylistItem = mediaPlaylistItem,
            mediaPlaylistItems = mediaPlaylistItems,
            _playbackProperties = playbackProperties,
            logger = logger,
            userAgent = userAgent,
            allowPlaybackOnInsecureDevice = allowPlaybackOnInsecureDevice,
            additionalSecurityPolicy = additionalSecurityPolicy,
            repeatPlaybackOnStreamEnd = repeatPlaybackOnStreamEnd,
            networkStack = networkStack,
            seekPreference = seekPreference,
            playerNotificationProperties = playerNotificationProperties,
            isPlayerForHeadUnit = isPlayerForHeadUnit
        )
    }

    /**
     * Enables security checks.
     *
     * @param policies
     * Additional security policies; when null the current ones are kept
     *
     * @return [AudioPlayerServiceBuilder] to chain configurations
     */
    fun enableSecurityChecks(policies: List<Int>? = null): AudioPlayerServiceBuilder {
        // Any call turns off playback on insecure devices, even with no policies given. Nothing in
        // this builder turns it back on.
        allowPlaybackOnInsecureDevice = false
        // Null keeps the policies already set, while an empty list replaces them with none.
        if (policies != null) {
            additionalSecurityPolicy = policies
        }
        return this
    }

    /**
     * [MediaPlaylistItem] to be loaded into Player
     * Mandatory if [isPlayerForHeadUnit] is not set to true
     *
     * @param mediaPlaylistItem Media Playlist item to be loaded into player
     * @return [AudioPlayerServiceBuilder] to chain configurations
     */
    fun mediaPlaylistItem(mediaPlaylistItem: MediaPlaylistItem) =
        apply { this.mediaPlaylistItem = mediaPlaylistItem }

    /**
     * List of [MediaPlaylistItem] to be loaded into Player.
     * Mandatory if [isPlayerForHeadUnit] is not set to true
     *
     * @param mediaPlaylistItems List of [MediaPlaylistItem] to be loaded into player
     * @return [AudioPlayerServiceBuilder] to chain configurations
     */
    fun mediaPlaylistItems(mediaPlaylistItems: List<MediaPlaylistItem>) =
        apply { this.mediaPlaylistItems = mediaPlaylistItems }

    /**
     * User Agent to be used for network calls made by player.
     *
     * @param agent User Agent to be set
     * @return [AudioPlayerServiceBuilder] to chain configurations
     */
    fun userAgent(agent: String) =
        apply { this.userAgent = agent }

    /**
     * [PlaybackProperties] to be set to the player for a way to customize the playback behavior.
     * (See [PlaybackProperties])
     *
     * @param properties Playback properties to be set to the player
     * @return [AudioPlayerServiceBuilder] to chain configurations
     */
    fun playbackProperties(properties: PlaybackProperties) =
        apply { this.playbackProperties = properties }

    /**
     * Set [Logger] to host app.
     *
     * @param logger [Logger] instance to be set to host app.
     * @return [AudioPlayerServiceBuilder] to chain configurations
     */
    fun logger(logger: Logger) =
        apply { this.logger = logger }

    /**
     * To Repeat Playback when Latest Playlist is Completed.
     *
     * @param repeatPlayback If Each Playlist Ends, Repeat the first stream again
     * @return [AudioPlayerServiceBuilder] to chain configurations
     */
    fun repeatPlaybackOnStreamEnd(repeatPlayback: Boolean) =
        apply { this.repeatPlaybackOnStreamEnd = repeatPlayback }

    /**
     * Network Stack to be used.
     *
     * @param networkStack Network stack
     * @return [AudioPlayerServiceBuilder] to chain configurations
     */
    fun networkStack(networkStack: NetworkStack = NetworkStack.BUILT_IN) =
        apply { this.networkStack = networkStack }

    /**
     * Set Seek preference. (See [SeekPreference])
     *
     * @param seekPreference Seek preference to be set.
     * @return [AudioPlayerServiceBuilder] to chain configurations
     */
    fun seekPreference(seekPreference: SeekPreference) =
        apply { this.seekPreference = seekPreference }

    /**
     * Sets the [PlayerNotificationProperties] handed to the player.
     *
     * @param playerNotificationProperties Notification properties, may be null.
     * @return [AudioPlayerServiceBuilder] to chain configurations
     */
    fun setPlayerNotificationProperties(playerNotificationProperties: PlayerNotificationProperties?) =
        apply { this.playerNotificationProperties = playerNotificationProperties }

    /**
     * Specifies whether the built player is built to run in Headunit environment.
     *
     * @param isPlayerForHeadUnit If true, then player should be used to run in Headunit environment. Not set by default.
     * @return [AudioPlayerServiceBuilder] to chain configurations
     */
    fun isPlayerForHeadUnit(isPlayerForHeadUnit: Boolean?) =
        apply { this.isPlayerForHeadUnit = isPlayerForHeadUnit }
}
