/*
 * Drives the media-style playback notification for an ExoPlayer Player and keeps it in step with a
 * MediaSessionCompat. Callers turn PlaybackActions into a NotificationConfig of buttons with
 * fetchNotificationConfig, and createNotification builds a PlayerNotificationController only when
 * none exists, passing the buttons' icons to its builder, then switches each button on through
 * setters queued on the main scope. Icons reach the controller only through the builder, so when
 * icons change, createNotification calls detachPlayerFromNotificationManager and then builds a new
 * controller. The inner DescriptionAdapter supplies title, text, click intent and artwork, loading
 * artwork off the main thread and returning it through a callback. destroy cancels both coroutine
 * scopes and detaches the player.
 */
package com.ixletor.vstb7.player.audio

import android.app.PendingIntent
import android.app.PendingIntent.FLAG_CANCEL_CURRENT
import android.app.PendingIntent.FLAG_IMMUTABLE
import android.app.PendingIntent.FLAG_UPDATE_CURRENT
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.DisplayMetrics

import androidx.core.app.NotificationCompat

import com.google.android.exoplayer2.Player
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.R
import com.ixletor.vstb7.player.audio.browser.internal.PlaybackActions
import com.ixletor.vstb7.player.audio.browser.internal.updatePlaybackActions
import com.ixletor.vstb7.player.audio.model.NotificationButton
import com.ixletor.vstb7.player.audio.model.NotificationConfig
import com.ixletor.vstb7.util.applicationContext

import java.io.InputStream
import java.net.URL

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import mediasession.SessionConnector

import playernotification.NotificationIcons
import playernotification.PlayerNotificationController

/**
 * Owns at most one PlayerNotificationController at a time, held in internalNotificationManager,
 * and forwards notification events to the listener it was given.
 */
internal class NotificationManager(
    private val context: Context,
    private val player: Player,
    private val mediaSession: MediaSessionCompat,
    private val mediaSessionConnector: SessionConnector,
    private var notificationListener: PlayerNotificationController.NotificationListener,
    private var logger: Logger,
) : PlayerNotificationController.NotificationListener {
    /**
     * Job for artwork downloads; being a SupervisorJob, one failed download does not cancel the
     * others, and destroy cancels them all at once.
     */
    private val serviceJob = SupervisorJob()
    /**
     * Main-thread scope whose children are the artwork loads; it is separate from scope so destroy
     * can stop downloads while still detaching the player.
     */
    private val serviceScope = CoroutineScope(Dispatchers.Main + serviceJob)

    private val packageManager: PackageManager? = context.packageManager
    private val packageName = context.packageName
    /**
     * PendingIntent that opens the app's launch activity when the notification is tapped; it is
     * null when the package manager is null or the package has no launcher activity.
     */
    private val intent = packageManager?.getLaunchIntentForPackage(packageName)?.let { notificationIntent ->
        PendingIntent.getActivity(context, 0, notificationIntent, FLAG_UPDATE_CURRENT or FLAG_IMMUTABLE)
    }

    /**
     * Main-thread scope for every change made to the controller, so button setters and
     * invalidations run in the order they were queued.
     */
    private val scope = MainScope()

    /**
     * Counts invalidate calls since the last refresh started; zero means no refresh is pending.
     */
    private var invalidateThrottleCount = 0

    private var internalNotificationManager: PlayerNotificationController? = null

    /**
     * Buttons from the last applied NotificationConfig; isNotificationButtonsChanged compares new
     * configs against this set.
     */
    private val buttons = mutableSetOf<NotificationButton>()

    private val mediaController = MediaControllerCompat(context, mediaSession)

    private val descriptionAdapter = DescriptionAdapter(mediaController)

    private var props = PlayerNotificationProperties()

    private var showPlayPauseButton = false
    private var showRewindButton = false
    private var showRewindButtonCompact = false
    private var showForwardButton = false
    private var showForwardButtonCompact = false
    private var showNextButton = false
    private var showNextButtonCompact = false
    private var showPreviousButton = false
    private var showPreviousButtonCompact = false
    private var showStopButton = false

    private var stopIcon: Int? = null
    private var rewindIcon: Int? = null
    private var forwardIcon: Int? = null

    companion object {
        private const val needsCustomActionsToAddMissingButtons = false
        /**
         * Id shared by every notification this class posts, so each rebuilt controller replaces
         * the previous notification instead of adding another.
         */
        private const val NOTIFICATION_ID = 1

        private const val STOP = "stop"
        private const val REWIND = "rewind"
        private const val FORWARD = "forward"

        private val DEFAULT_STOP_ICON = NotificationIcons.stop
        private val DEFAULT_REWIND_ICON = NotificationIcons.rewind
        private val DEFAULT_FORWARD_ICON = NotificationIcons.fastForward
    }

    /**
     * Receiver handed to the controller; it adds no actions of its own, and any custom action it
     * is told about goes to handlePlayerAction.
     */
    private val customActionReceiver = object : PlayerNotificationController.CustomActionReceiver {
        override fun createCustomActions(context: Context, instance: Int): Map<String, NotificationCompat.Action> {
            val customActions = mutableMapOf<String, NotificationCompat.Action>()
            return customActions
        }

        override fun getCustomActions(player: Player): List<String> {
            return emptyList()
        }

        override fun onCustomAction(player: Player, action: String, intent: Intent) {
            handlePlayerAction(action)
        }
    }

    /**
     * Builds a media session custom action that uses actionName as both its action string and its
     * display name, and sends callbacks to handlePlayerAction.
     */
    private fun createMediaSessionCustomAction(drawableRes: Int, actionName: String): SessionConnector.CustomActionProvider {
        return object : SessionConnector.CustomActionProvider {
            override fun onCustomAction(player: Player, action: String, extras: Bundle?) {
                handlePlayerAction(action)
            }

            override fun getCustomAction(player: Player): PlaybackStateCompat.CustomAction {
                return PlaybackStateCompat.CustomAction.Builder(
                    actionName,
                    actionName,
                    drawableRes,
                ).build()
            }
        }
    }

    /**
     * Builds a notification action backed by a broadcast Intent limited to this app's package;
     * instance is the request code, so each instance gets its own PendingIntent, and
     * FLAG_CANCEL_CURRENT replaces any earlier one with the same code.
     */
    private fun createNotificationIntentAction(
        drawable: Int,
        action: String,
        instance: Int
    ): NotificationCompat.Action {
        val intent = Intent(action)
            .setPackage(context.packageName)
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            instance,
            intent,
            FLAG_CANCEL_CURRENT or FLAG_IMMUTABLE
        )
        return NotificationCompat.Action.Builder(
            drawable,
            action,
            pendingIntent
        ).build()
    }

    /**
     * Maps the STOP, FORWARD and REWIND strings to player calls; any other string is ignored.
     */
    private fun handlePlayerAction(action: String) {
        when (action) {
            STOP -> player.stop()
            FORWARD -> player.seekForward()
            REWIND -> player.seekBack()
        }
    }

    /**
     * Throttles refreshes to one per 300 ms window. The first call starts a refresh, and later
     * calls in the window only raise the counter. For example, three calls in the window leave the
     * count at 3, so after the delay the count is reset and invalidate runs once more, which
     * starts a new window.
     */
    private fun invalidate() {
        if (invalidateThrottleCount++ == 0) {
            scope.launch {

                internalNotificationManager?.invalidate()

                mediaSessionConnector.invalidateMediaSessionPlaybackState()

                mediaSessionConnector.invalidateMediaSessionMetadata()

                // Calls arriving during this delay only increment the counter and are handled by
                // the single follow-up refresh below.
                delay(300)

                // Update state now + final invalidation ( if needed )
                val needsInvalidate = invalidateThrottleCount > 1
                // Reset before the follow-up call, otherwise the recursive invalidate would see a
                // non-zero count and skip the refresh.
                invalidateThrottleCount = 0

                if (needsInvalidate) {
                    invalidate()
                }
            }
        }
    }

    /**
     * Returns true as soon as a new button's icons differ from those of the stored button of the
     * same class. A new button whose class is not stored is compared against null icons, so it
     * counts as changed only if it sets an icon. Buttons removed from the config and SEEK_TO never
     * count as changes.
     */
    private fun isNotificationButtonsChanged(newButtons: List<NotificationButton>): Boolean {

        // Keyed by class, so at most one stored button per type is compared.
        val currentButtons = buttons.toList().associateBy { it::class }

        newButtons.forEach { button ->
            val button = when (button) {
                is NotificationButton.PLAY_PAUSE -> {
                    val playPause = currentButtons[NotificationButton.PLAY_PAUSE::class] as? NotificationButton.PLAY_PAUSE

                    button.pauseIcon != playPause?.pauseIcon
                        || button.playIcon != playPause?.playIcon
                }
                is NotificationButton.STOP -> {
                    val stop = currentButtons[NotificationButton.STOP::class] as? NotificationButton.STOP

                    button.icon != stop?.icon
                }
                is NotificationButton.BACKWARD -> {
                    val stop = currentButtons[NotificationButton.BACKWARD::class] as? NotificationButton.BACKWARD

                    button.icon != stop?.icon
                }
                is NotificationButton.FORWARD -> {
                    val stop = currentButtons[NotificationButton.FORWARD::class] as? NotificationButton.FORWARD

                    button.icon != stop?.icon
                }
                is NotificationButton.NEXT -> {
                    val stop = currentButtons[NotificationButton.NEXT::class] as? NotificationButton.NEXT

                    button.icon != stop?.icon
                }
                is NotificationButton.PREVIOUS -> {
                    val stop = currentButtons[NotificationButton.PREVIOUS::class] as? NotificationButton.PREVIOUS

                    button.icon != stop?.icon
                }
                else -> false
            }

            if (button == true) return true
        }

        return false
    }

    /**
     * Each setter records the flag and updates the controller inside a coroutine on the main
     * scope, so the change takes effect after the caller returns, in the order the setters were
     * called.
     */
    private fun setShowPlayPauseButton(value: Boolean) {
        scope.launch {
            showPlayPauseButton = value
            internalNotificationManager?.setUsePlayPauseActions(value)
        }
    }

    private fun setShowRewindButton(value: Boolean) {
        scope.launch {
            showRewindButton = value
            internalNotificationManager?.setUseRewindAction(value)
        }
    }

    private fun setShowRewindButtonCompact(value: Boolean) {
        scope.launch {
            showRewindButtonCompact = value
            internalNotificationManager?.setUseRewindActionInCompactView(value)
        }
    }

    private fun setShowForwardButton(value: Boolean) {
        scope.launch {
            showForwardButton = value
            internalNotificationManager?.setUseFastForwardAction(value)
        }
    }

    private fun setShowForwardButtonCompact(value: Boolean) {
        scope.launch {
            showForwardButtonCompact = value
            internalNotificationManager?.setUseFastForwardActionInCompactView(value)
        }
    }

    private fun setShowNextButton(value: Boolean) {
        scope.launch {
            showNextButton = value
            internalNotificationManager?.setUseNextAction(value)
        }
    }

    private fun setShowNextButtonCompact(value: Boolean) {
        scope.launch {
            showNextButtonCompact = value
            internalNotificationManager?.setUseNextActionInCompactView(value)
        }
    }

    private fun setShowPreviousButton(value: Boolean) {
        scope.launch {
            showPreviousButton = value
            internalNotificationManager?.setUsePreviousAction(value)
        }
    }

    private fun setShowPreviousButtonCompact(value: Boolean) {
        scope.launch {
            showPreviousButtonCompact = value
            internalNotificationManager?.setUsePreviousActionInCompactView(value)
        }
    }

    private fun setShowStopButton(value: Boolean) {
        scope.launch {
            showStopButton = value
            internalNotificationManager?.setUseStopAction(value)
        }
    }

    /**
     * Empty; createNotification still calls it before resetting the button flags.
     */
    private fun updateMediaSessionCustomActions() {
    }

    /**
     * Stores props for later fetchNotificationConfig calls and re-attaches the player when a
     * controller already exists.
     */
    fun attachPlayerToNotificationManager(props: PlayerNotificationProperties) {
        this.props = props
        internalNotificationManager?.setPlayer(player)
    }

    /**
     * Applies a button config. Changed icons drop the current controller, the stored buttons are
     * replaced, the main button flags are queued back to false, a controller is built if none
     * exists, and setupInternalNotificationManager queues the enable calls for the configured
     * buttons.
     */
    fun createNotification(config: NotificationConfig) {
        // Must run before buttons is replaced, since the comparison reads the old set.
        if (isNotificationButtonsChanged(config.buttons)) {
            detachPlayerFromNotificationManager()
        }

        buttons.clear()
        buttons.addAll(config.buttons)

        stopIcon = null
        rewindIcon = null
        forwardIcon = null

        updateMediaSessionCustomActions()

        // These resets are queued before the enables from setupInternalNotificationManager, so a
        // button that is no longer in the config ends up off and a configured one ends up on.
        setShowPlayPauseButton(false)
        setShowRewindButton(false)
        setShowForwardButton(false)
        setShowNextButton(false)
        setShowPreviousButton(false)
        setShowStopButton(false)

        if (internalNotificationManager == null) {
            val builder = PlayerNotificationController.Builder(
                context,
                NOTIFICATION_ID,
                "${applicationContext.packageName}_NOTIFICATION_ID"
            )
            builder.setChannelNameResourceId(R.string.notification_channel)
            builder.setMediaDescriptionAdapter(descriptionAdapter)
            builder.setCustomActionReceiver(customActionReceiver)
            builder.setNotificationListener(notificationListener)

            // Only the builder accepts icon resources, so icons are applied here at build time; a
            // null icon leaves the builder's default.
            buttons.forEach { button ->
                when (button) {
                    is NotificationButton.PLAY_PAUSE -> {
                        button.playIcon?.let { playIcon -> builder.setPlayActionIconResourceId(playIcon) }
                        button.pauseIcon?.let { pauseIcon -> builder.setPauseActionIconResourceId(pauseIcon) }
                    }
                    is NotificationButton.BACKWARD -> {
                        button.icon?.let { icon -> builder.setRewindActionIconResourceId(icon) }
                    }
                    is NotificationButton.FORWARD -> {
                        button.icon?.let { icon -> builder.setFastForwardActionIconResourceId(icon) }
                    }
                    is NotificationButton.NEXT -> {
                        button.icon?.let { icon -> builder.setNextActionIconResourceId(icon) }
                    }
                    is NotificationButton.PREVIOUS -> {
                        button.icon?.let { icon -> builder.setPreviousActionIconResourceId(icon) }
                    }
                    is NotificationButton.STOP -> {
                        button.icon?.let { icon -> builder.setStopActionIconResourceId(icon) }
                    }
                    else -> {}
                }
            }
            // The session token is set before the player, so the notification is tied to the media
            // session when it is first attached.
            internalNotificationManager = builder.build().apply {
                setMediaSessionToken(mediaSession.sessionToken)
                setPlayer(player)
            }
        }

        setupInternalNotificationManager()
    }

    /**
     * Does nothing without a controller. The compact flags are set only here, from each button's
     * isCompact, and buttons with no case here, such as SEEK_TO, enable nothing.
     */
    private fun setupInternalNotificationManager() {
        internalNotificationManager?.let {
            buttons
                .forEach { button ->
                    when (button) {
                        is NotificationButton.PLAY_PAUSE -> {
                            setShowPlayPauseButton(true)
                        }
                        is NotificationButton.STOP -> {
                            setShowStopButton(true)
                        }
                        is NotificationButton.BACKWARD -> {
                            setShowRewindButton(true)
                            setShowRewindButtonCompact(button.isCompact)
                        }
                        is NotificationButton.FORWARD -> {
                            setShowForwardButton(true)
                            setShowForwardButtonCompact(button.isCompact)
                        }
                        is NotificationButton.NEXT -> {
                            setShowNextButton(true)
                            setShowNextButtonCompact(button.isCompact)
                        }
                        is NotificationButton.PREVIOUS -> {
                            setShowPreviousButton(true)
                            setShowPreviousButtonCompact(button.isCompact)
                        }
                        else -> {}
                    }
                }
        }
    }

    /**
     * Cancels artwork loads at once, then detaches the player on the main scope. When that job
     * completes, scope itself is cancelled, so no coroutine queued afterwards on it will run. The
     * job is returned so callers can wait for the detach.
     */
    internal fun destroy(): Job {
        serviceJob.cancel()
        return scope.launch {
            internalNotificationManager?.setPlayer(null)
        }.also { job -> job.invokeOnCompletion { scope.cancel() } }
    }

    /**
     * Clearing the field makes the next createNotification build a fresh controller; invalidate
     * then refreshes the media session state and metadata.
     */
    fun detachPlayerFromNotificationManager() {
        internalNotificationManager?.setPlayer(null)
        internalNotificationManager = null
        invalidate()
    }

    /**
     * ADVERTISEMENT yields no buttons and LIVE at most play/pause. Other values add the buttons
     * enabled in props, plus SEEK_TO. Props are compared with true, so null counts as off. For
     * example, showRewindAction true with showRewindActionInCompactView null adds no rewind
     * button. Next and previous are always non-compact.
     */
    fun fetchNotificationConfig(playbackActions: PlaybackActions): NotificationConfig {
        val localButtons = mutableListOf<NotificationButton>()
        when (playbackActions) {
            PlaybackActions.ADVERTISEMENT -> {}
            PlaybackActions.LIVE -> {
                if (props.showPlayPauseActions == true) localButtons.add(NotificationButton.PLAY_PAUSE())
            }
            else -> {
                // Controls
                if (props.showPlayPauseActions == true) localButtons.add(NotificationButton.PLAY_PAUSE())
                if (props.showRewindAction == true && props.showRewindActionInCompactView == true) {
                    localButtons.add(NotificationButton.BACKWARD(isCompact = true))
                }
                if (props.showRewindAction == true && props.showRewindActionInCompactView == false) {
                    localButtons.add(NotificationButton.BACKWARD(isCompact = false))
                }
                if (props.showFastForwardAction == true && props.showFastForwardActionInCompactView == true) {
                    localButtons.add(NotificationButton.FORWARD(isCompact = true))
                }
                if (props.showFastForwardAction == true && props.showFastForwardActionInCompactView == false) {
                    localButtons.add(NotificationButton.FORWARD(isCompact = false))
                }
                if (props.showNextAction == true) localButtons.add(NotificationButton.NEXT(isCompact = false))
                if (props.showPreviousAction == true) localButtons.add(NotificationButton.PREVIOUS(isCompact = false))
                // Others
                localButtons.add(NotificationButton.SEEK_TO)
            }
        }
        return NotificationConfig(buttons = localButtons)
    }

    /**
     * On SDK 31 and lower the notification buttons are rebuilt from the actions; the media session
     * actions are updated on every version.
     */
    fun setPlaybackActions(playbackActions: PlaybackActions) {
        if (Build.VERSION.SDK_INT <= 31) {
            createNotification(fetchNotificationConfig(playbackActions))
        }
        mediaSessionConnector.updatePlaybackActions(playbackActions)
    }

    internal inner class DescriptionAdapter(
        private val controller: MediaControllerCompat
    ) : PlayerNotificationController.MediaDescriptionAdapter {
        /**
         * Artwork cache: the key of the image being loaded or shown and its decoded bitmap.
         */
        private var lastUri: Uri? = null
        var lastBitmap: Bitmap? = null

        override fun createCurrentContentIntent(player: Player): PendingIntent? {
            // Prefers the session's own activity intent and falls back to the app launch intent,
            // which may be null.
            return controller.sessionActivity ?: intent
        }

        /**
         * Returns a cached bitmap only when the key matches and loading has finished. Otherwise it
         * starts a load, returns null, and later passes the bitmap to callback. A value whose text
         * is "null" or empty starts no load.
         */
        override fun getCurrentLargeIcon(
            player: Player,
            callback: PlayerNotificationController.BitmapCallback
        ): Bitmap? {
            val uri = controller.metadata.description.e()
            if (lastUri == uri && lastBitmap != null) return lastBitmap

            if (uri.toString() != "null" && uri.toString() != "" && uri.toString().isNotEmpty()) {
                lastUri = uri
                // Clearing the bitmap while the new key is stored makes repeat calls for the same
                // key start another load until this one finishes.
                lastBitmap = null
                serviceScope.launch {
                    val bitmap = uri?.let { nonNullUri -> resolveUriAsBitmap(nonNullUri) }
                    // A newer request replaced lastUri while this one was loading, so this result
                    // is dropped and cannot overwrite the newer artwork.
                    if (lastUri != uri) return@launch
                    lastBitmap = bitmap
                    lastBitmap?.let { callback.onBitmap(it) }
                }
            }
            return null
        }
        /**
         * Decodes as if the source were 640 dpi and scales to the device density. For example, a
         * 1280-pixel-wide image on a 320 dpi screen decodes at 640 pixels wide. The result is then
         * tagged as 160 dpi.
         */
        fun decodeBitmap(context: Context, inputStream: InputStream): Bitmap? {
            val options = BitmapFactory.Options().apply {
                inSampleSize = 1
                inPreferredConfig = Bitmap.Config.ARGB_8888
                inDensity = DisplayMetrics.DENSITY_XXXHIGH
                inTargetDensity = context.resources.displayMetrics.densityDpi
            }
            return BitmapFactory.decodeStream(inputStream, null, options)?.apply {
                density = DisplayMetrics.DENSITY_DEFAULT
            }
        }

        override fun getCurrentContentTitle(player: Player): String? {
            // Kotlin's toString turns null into the text "null", so a missing value gives an empty
            // title; a value whose text is literally "null" is blanked too.
            return if(controller.metadata.description.i().toString() == "null") "" else {controller.metadata.description.i().toString() }
        }

        override fun getCurrentContentText(player: Player): CharSequence? {
            return controller.metadata.description.j()?.toString()
        }

        /**
         * Downloads and decodes on the IO dispatcher. Any exception is logged at trace level and
         * gives null, so no artwork is sent to the callback.
         */
        private suspend fun resolveUriAsBitmap(uri: Uri): Bitmap? {
            return withContext(Dispatchers.IO) {
                try {
                    val url = URL(uri.toString())
                    val stream = url.openStream()
                    decodeBitmap(applicationContext, stream).also { stream.close() }
                } catch (e: Exception) {
                    logger.trace {
                        "Error in resolving uri as bitmap : ${e.stackTraceToString()}"
                    }
                    null
                }
            }
        }
    }
}
