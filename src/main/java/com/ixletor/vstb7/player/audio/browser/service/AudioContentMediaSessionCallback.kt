/*
 * A Media3 library session callback that decides which commands each controller may use, and
 * narrows the media notification controller's player commands using settings the app sends.
 * onConnect stores the session and grants the two custom actions to notification, Auto companion
 * and automotive controllers. Through onCustomCommand the app delivers
 * PlayerNotificationProperties and a live or non-live flag, and the flag triggers
 * updatePlayerMediaCommands. Internal callers can also pass an ad state. Commands change only
 * after a session has connected and properties have arrived, so the properties action must come
 * before the content-type action to take effect.
 */
package com.ixletor.vstb7.player.audio.browser.service

import android.os.Build
import android.os.Bundle
import androidx.annotation.OptIn
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.common.util.Util
import androidx.media3.session.MediaLibraryService.MediaLibrarySession
import androidx.media3.session.MediaSession
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionCommands
import androidx.media3.session.SessionResult
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.audio.browser.notification.PlayerNotificationProperties
import com.ixletor.vstb7.player.audio.browser.service.AudioContentLibraryService.Companion.PLAYER_MEDIA_CONTENT_TYPE_ACTION
import com.ixletor.vstb7.player.audio.browser.service.AudioContentLibraryService.Companion.PLAYER_NOTIFICATION_PROPERTIES_ACTION

@OptIn(UnstableApi::class)
open class AudioContentMediaSessionCallback(
    val logger: Logger = audioMediaLibraryServiceLogger
): MediaLibrarySession.Callback {

    /**
     * Starts from ConnectionResult.DEFAULT_SESSION_AND_LIBRARY_COMMANDS and adds the two custom actions, so controllers granted this
     * set can send them to onCustomCommand.
     */
    private val mediaNotificationSessionCommands: SessionCommands =
        MediaSession.ConnectionResult.DEFAULT_SESSION_AND_LIBRARY_COMMANDS.buildUpon()
            .add(SessionCommand(PLAYER_NOTIFICATION_PROPERTIES_ACTION, Bundle.EMPTY))
            .add(SessionCommand(PLAYER_MEDIA_CONTENT_TYPE_ACTION, Bundle.EMPTY))
            .build()

    /**
     * Set on every onConnect, and updatePlayerMediaCommands returns early until this has happened
     * once.
     */
    private lateinit var activeSession: MediaSession
    /**
     * Stays null until a PLAYER_NOTIFICATION_PROPERTIES_ACTION carries a parcelable. While it is
     * null, the non-ad command update does nothing.
     */
    private var playerNotificationProperties: PlayerNotificationProperties? = null
    /** The app's browser: it sends the custom actions with the notification hint, and keeps what onConnect granted it. */
    private var appBrowserControllerInfo: MediaSession.ControllerInfo? = null

    private val allPlayerCommands: MutableList<Int>
    init {
        // Player command ids that are removed while an ad is playing
        allPlayerCommands = mutableListOf(
            2, 1, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15
        )
    }

    /**
     * Rewrites the player commands of the first matching notification controller. When both parts
     * of isAdPlayback are true, every id in allPlayerCommands is removed. When the first is true
     * and the second false, the on-demand rules apply and isLive is ignored. When the first is
     * false, the rules for isLive apply. For example, (true, false) with isLive true still takes
     * the non-live branch.
     */
    internal fun updatePlayerMediaCommands(
        isLive: Boolean = false,
        isAdPlayback: Pair<Boolean, Boolean> = Pair(false, false)
    ) {
        if (!::activeSession.isInitialized) return
        // Nothing changes when there is no media notification controller other than the app's browser.
        activeSession.connectedControllers.firstOrNull {
            // The exclusion compares against whichever controller sent the latest custom command,
            // so a notification controller that sent one itself is skipped.
            activeSession.isMediaNotificationController(it) && it != appBrowserControllerInfo
        }?.let { mediaControllerInfo ->
            if (isAdPlayback.first) {
                if (isAdPlayback.second) {
                    logger.trace { "Disable Player Media Commands For Ads Context"}
                    updatePlayerMediaCommandsForAdsContext(mediaControllerInfo)
                } else {
                    logger.trace { "Enable Player Media Commands" }
                    updatePlayerMediaCommands(mediaControllerInfo)
                }
            } else {
                updatePlayerMediaCommands(mediaControllerInfo,isLive)
            }
        }
    }

    private fun updatePlayerMediaCommands(
        mediaControllerInfo: MediaSession.ControllerInfo,
        isLive: Boolean = false
    ) {
        // Starts from every player command and removes those the properties switch off. The
        // session commands become an empty set, which replaces the custom actions this controller
        // was granted in onConnect.
        playerNotificationProperties?.let { notificationProperties ->
            val playerCommands = Player.Commands.Builder().addAllCommands().apply {
                // For live content only play/pause and stop are considered, so the seek and
                // item-navigation commands stay available.
                if (isLive) {
                    if (!notificationProperties.showPlayPauseActionsForLive) remove(Player.COMMAND_PLAY_PAUSE)
                    if (!notificationProperties.showStopActionForLive) remove(Player.COMMAND_STOP)
                } else {
                    // Seek back survives only when showRewindAction and
                    // showRewindActionInCompactView are both true; for example, true and false
                    // still removes it. Seek forward follows the same rule below.
                    if (!notificationProperties.showRewindAction) {
                        remove(Player.COMMAND_SEEK_BACK)
                    } else {
                        if (!notificationProperties.showRewindActionInCompactView) remove(Player.COMMAND_SEEK_BACK)
                    }
                    if (!notificationProperties.showFastForwardAction) {
                        remove(Player.COMMAND_SEEK_FORWARD)
                    } else {
                        if (!notificationProperties.showFastForwardActionInCompactView) remove(Player.COMMAND_SEEK_FORWARD)
                    }
                    if (!notificationProperties.showPreviousAction) remove(Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM)
                    if (!notificationProperties.showNextAction) remove(Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM)
                    if (!notificationProperties.showPlayPauseActions) remove(Player.COMMAND_PLAY_PAUSE)
                    if (!notificationProperties.showStopAction) remove(Player.COMMAND_STOP)
                }
            }.build()

            val sessionCommands = SessionCommands.Builder().build()
            activeSession.setAvailableCommands(mediaControllerInfo, sessionCommands, playerCommands)
        }
    }

    private fun updatePlayerMediaCommandsForAdsContext(
        mediaControllerInfo: MediaSession.ControllerInfo
    ) {
        // Removing an id that is not in the built set has no effect, so every command not in the
        // list stays available.
        val playerCommands = Player.Commands.Builder().addAllCommands().apply {
            for (index in allPlayerCommands) {
                remove(index)
            }
        }.build()

        val sessionCommands = SessionCommands.Builder().build()
        activeSession.setAvailableCommands(mediaControllerInfo, sessionCommands, playerCommands)
    }

    /**
     * Every connection overwrites activeSession. Other controllers get the default accepted
     * result, whose session commands do not include the two custom actions.
     */
    override fun onConnect(session: MediaSession, controller: MediaSession.ControllerInfo): MediaSession.ConnectionResult {
        logger.trace { "Media Controller for package ${controller.packageName} is connecting." }
        activeSession = session
        return if (session.isMediaNotificationController(controller) ||
            session.isAutoCompanionController(controller) || session.isAutomotiveController(controller)) {
            logger.trace { "Setting Media Notification Session Commands" }
            MediaSession.ConnectionResult.AcceptedResultBuilder(session)
                .setAvailableSessionCommands(mediaNotificationSessionCommands)
                .build()
        } else {
            MediaSession.ConnectionResult.AcceptedResultBuilder(session).build()
        }
    }

    @OptIn(UnstableApi::class)
    override fun onCustomCommand(
        session: MediaSession,
        controller: MediaSession.ControllerInfo,
        customCommand: SessionCommand,
        args: Bundle
    ): ListenableFuture<SessionResult> {
        // Recorded for every custom command, whatever its action, before the action is checked.
        appBrowserControllerInfo = controller
        when (customCommand.customAction) {
            PLAYER_NOTIFICATION_PROPERTIES_ACTION -> {
                @Suppress("DEPRECATION")
                val playerNetworkNotificationProperties = if (Util.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    args.getParcelable(
                        PLAYER_NOTIFICATION_PROPERTIES_ACTION, PlayerNotificationProperties::class.java
                    )
                } else {
                    args.getParcelable<PlayerNotificationProperties>(PLAYER_NOTIFICATION_PROPERTIES_ACTION)
                }
                playerNetworkNotificationProperties?.let { notificationProperties ->
                    logger.trace { "Player Network Notification Properties changed: $notificationProperties"}
                    playerNotificationProperties = notificationProperties
                }
            }
            PLAYER_MEDIA_CONTENT_TYPE_ACTION -> {
                // getBoolean yields false when the key is absent, so a bundle without it counts as
                // non-live. The ad state defaults to (false, false).
                val isLiveMode = args.getBoolean(PLAYER_MEDIA_CONTENT_TYPE_ACTION)
                updatePlayerMediaCommands(isLiveMode)
            }
        }
        // Unknown actions are also answered with success.
        return Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
    }

    override fun onPostConnect(
        session: MediaSession,
        controller: MediaSession.ControllerInfo
    ) {
        logger.trace { "Controller is connected: $controller"}
    }
}
