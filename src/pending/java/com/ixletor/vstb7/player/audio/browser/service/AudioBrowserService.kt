/*
 * Runs audio playback as a media browser service. onCreate builds a MediaSessionCompat and wraps
 * it in a MediaSessionConnector, then creates one ExoPlayer and hands it to the connector, a
 * notification manager and a custom action handler. Clients prepare playback through
 * AudioPlaybackPreparer.onPrepareFromUri and send other commands through onCustomAction, which
 * delegates to AudioServiceExoplayerImpl. Ad break callbacks from the advertisement receiver
 * switch nowPlayingContentType between ADVERTISEMENT, LIVE and VOD, and that value sets the
 * notification actions and decides whether the session gets a queue navigator. Playback progress
 * and stream statistics reach clients as session events carrying Bundles, and a posted
 * notification promotes the service to the foreground once.
 */
package com.ixletor.vstb7.player.audio.browser.service

import android.app.Notification
import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.ResultReceiver
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat

import androidx.core.content.ContextCompat
import androidx.media.MediaBrowserServiceCompat

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.Tracks
import com.google.android.exoplayer2.analytics.DefaultAnalyticsCollector
import com.google.android.exoplayer2.analytics.PlaybackStats
import com.google.android.exoplayer2.analytics.PlaybackStatsListener
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.google.android.exoplayer2.ext.mediasession.TimelineQueueNavigator
import com.google.android.exoplayer2.ui.PlayerNotificationManager
import com.google.android.exoplayer2.util.Clock
import com.ixletor.vstb7.player.ad.AdBreakInfo
import com.ixletor.vstb7.player.ad.AdEventListener
import com.ixletor.vstb7.player.audio.NotificationManager
import com.ixletor.vstb7.player.audio.PlayerNotificationProperties
import com.ixletor.vstb7.player.audio.browser.internal.AudioControllerAdapter
import com.ixletor.vstb7.player.audio.browser.internal.AudioExoPlayerComponentListener
import com.ixletor.vstb7.player.audio.browser.internal.AudioExoPlayerListener
import com.ixletor.vstb7.player.audio.browser.internal.PlaybackActions
import com.ixletor.vstb7.player.audio.browser.internal.analytics.AudioExoPlaybackStatsListener
import com.ixletor.vstb7.player.audio.browser.receiver.AdvertisementReceiver
import com.ixletor.vstb7.player.info.playback.StreamInformation
import com.ixletor.vstb7.player.internal.fromMediaItemBundle

/**
 * Open Audio Browser service, invoked as a media browser and transport controls.
 */
open class AudioBrowserService : MediaBrowserServiceCompat() {

    /**
     * QueueNavigator reads this list by window index to describe each queue entry, and entries
     * past its end get an empty description.
     */
    var currentPlaylistItems: List<MediaBrowserCompat.MediaItem> = emptyList()
    internal var mutablePlaylistItems: MutableList<MediaBrowserCompat.MediaItem> = mutableListOf()

    /**
     * Added to the player in createExoplayer, and its progress notifier is stopped in
     * stopExoplayer.
     */
    private val exoPlayerListener = AudioExoPlayerListener(this, audioServiceLogger)
    /**
     * Holds the statistics sent to clients. Each update copies it with some fresh fields, so
     * fields an update does not touch keep their previous values.
     */
    private var streamInformation = StreamInformation()
    private val exoPlayerComponentListener = AudioExoPlayerComponentListener(this, audioServiceLogger)
    /**
     * Starts as LIVE and only setNowPlayingContentType rewrites it. It selects the notification
     * playback actions and whether the session has a queue navigator.
     */
    private var nowPlayingContentType: PlaybackActions = PlaybackActions.LIVE

    /**
     * Null until createExoplayer runs. While it is null the public accessors return fallbacks,
     * such as -1 for duration and false for isLive.
     */
    private var currentPlayer: ExoPlayer? = null
    /**
     * Set only inside createExoplayer, so onCustomAction and onPrepareFromUri must not run before
     * onCreate has finished.
     */
    private lateinit var customActionsImpl: AudioServiceExoplayerImpl

    lateinit var mediaSession: MediaSessionCompat
    private lateinit var stateBuilder: PlaybackStateCompat.Builder
    lateinit var mediaSessionConnector: MediaSessionConnector
    private var playerNotificationManager: NotificationManager? = null
    /**
     * Initialised in onCreate before createExoplayer, because the first showPlayerNotification
     * call reaches updateQueueNavigator, which reads it.
     */
    private lateinit var queueNavigator: QueueNavigator
    /**
     * Created lazily by the first registerAdReceiver call and reused afterwards. addAdListener and
     * removeAdListener need it to be initialised already.
     */
    private lateinit var adReceiver: AdvertisementReceiver
    /**
     * Guards onNotificationPosted so the service is promoted to the foreground only once, until
     * stopServiceAndForegroundNotifications resets it.
     */
    private var isForegroundServiceStarted: Boolean = false

    /**
     * Passed to the player builder, and onCreate adds exoAnalyticsListener to it, so playback
     * stats are collected from the player's events through this collector.
     */
    private val exoAnalyticsCollector = DefaultAnalyticsCollector(Clock.DEFAULT)
    // A `PlaybackStatsListener` is listener for collecting playback stats. When the playback has
    // ended i.e this class will return the final `PlaybackStats`
    private val exoAnalyticsListener =
        PlaybackStatsListener(
            false,
            AudioExoPlaybackStatsListener(this, audioServiceLogger)
        )

    /**
     * Flag taken from the prepare extras that controls the live player behaviour on pause.
     */
    var stopLivePlaybackOnPause = false

    /**
     * An ad break start forces ADVERTISEMENT, and an ad break end recomputes LIVE or VOD from
     * isLive. Both then refresh the notification actions and the queue navigator.
     */
    private var adEventListener: AdEventListener = object : AdEventListener {
        override fun onAdBreakStart(info: AdBreakInfo) {
            setNowPlayingContentType(true)
            setNowPlayingPlaybackActions()
        }

        override fun onAdBreakEnd(info: AdBreakInfo) {
            setNowPlayingContentType(false)
            setNowPlayingPlaybackActions()
        }
    }

    /**
     * The two derived values come from the given stats, and the remaining fields come from
     * exoAnalyticsListener.f(). The merged StreamInformation is then sent to clients as a session
     * event.
     */
    internal fun handlePlaybackStatsReady(playbackStats: PlaybackStats) {
        val totalPlaybackTime = playbackStats.c().toDouble()
        // Dividing by 3,600,000 turns milliseconds into hours, so 7,200,000 gives 2.0.
        val hoursDivider = totalPlaybackTime / 3_600_000
        var averageBandwidth = 0.0
        var rebufferRate = 0.0
        val rebufferCount = playbackStats.n

        // With no rebuffers both values stay 0.0, which avoids dividing by a zero count. For
        // example, d() of 6,000 with n of 3 and c() of 7,200,000 gives 2,000.0 and 1.5.
        if (rebufferCount > 0) {
            averageBandwidth = playbackStats.d() / rebufferCount.toDouble()
            rebufferRate = rebufferCount / hoursDivider
        }

        // The per-rebuffer average is stored as averageRebufferTime and the per-hour rate as
        // bufferingRate. The other fields are read from the listener rather than from
        // playbackStats.
        streamInformation = streamInformation.copy(
            averageRebufferTime = averageBandwidth,
            bufferingRate = rebufferRate,
            totalRebufferingTime = exoAnalyticsListener.f().d(),
            rebufferCount = exoAnalyticsListener.f().n,
            startupTime = exoAnalyticsListener.f().b(),
            totalPlayTime = exoAnalyticsListener.f().c(),
            droppedFramesCount = exoAnalyticsListener.f().e(),
            totalSeekTime = exoAnalyticsListener.f().f()
        )

        // Clients read the parcelable under "on-stream-info" from the
        // "notify-on-stream-info-changed" event, and notifyCurrentStreamInformation uses the same
        // key and event.
        val notifyIntent = Bundle().apply {
            putParcelable("on-stream-info", streamInformation)
        }
        mediaSession.sendSessionEvent(
            "notify-on-stream-info-changed",
            notifyIntent
        )
    }

    /**
     * Needs mediaSession and mediaSessionConnector to be initialised already, which is why
     * onCreate calls it last.
     */
    private fun createExoplayer() {
        val playerBuilder = ExoPlayer.Builder(this).apply {
            val audioAttributes: AudioAttributes = AudioAttributes.Builder()
                .f(1)
                .c(3)
                .build()
            //To set AudioAttribute for Exoplayer
            // if true, ExoPlayer will manage the audio focus for you
            setAudioAttributes(audioAttributes, true)
            y(true)
            setAnalyticsCollector(exoAnalyticsCollector)
        }
        // build() returns a player, so the let block below runs every time this method runs.
        currentPlayer = playerBuilder.build()

        currentPlayer?.let { player ->
            player.addListener(exoPlayerListener)
            player.addListener(exoPlayerComponentListener)
            player.x0(exoPlayerComponentListener)
            // Hands the player to the session connector so that media session commands and state
            // are tied to this player.
            mediaSessionConnector.setPlayer(player)
            // The custom action handler and the notification manager are bound to this player
            // instance, and a later setCurrentPlayer call does not rebind them.
            customActionsImpl = AudioServiceExoplayerImpl(this, player, applicationContext)
            playerNotificationManager = NotificationManager(
                context = applicationContext,
                exoPlayer = player,
                mediaSession = mediaSession,
                mediaSessionConnector = mediaSessionConnector,
                audioNotificationListener = NotificationListener(),
                audioServiceLogger = audioServiceLogger
            )

            // The receiver must exist before addAdListener, which dereferences the lateinit
            // adReceiver.
            registerAdReceiver()
            addAdListener(adEventListener)
            // Runs while nowPlayingContentType still holds its initial LIVE, so the first
            // notification type comes from isLive.
            showPlayerNotification()
        }
    }

    /**
     * Returns C.TIME_UNSET when there is no player or I0() is false. Otherwise it takes the
     * current window's c() and subtracts E() whenever E() is set.
     */
    private fun getCurrentTimeInEpoch(): Long {
        var presentWindowStartTime: Long = C.TIME_UNSET
        currentPlayer?.apply {
            val timeLine = Timeline.Window()
            val windowIndex = T()
            val timelineWindow = currentTimeline.getWindow(windowIndex, timeLine)
            if (I0()) {
                val liveOffset = E()
                presentWindowStartTime = if (liveOffset != C.TIME_UNSET) {
                    // Subtract the live offset to get the time the player actually holds
                    timelineWindow.c() - liveOffset
                } else {
                    timelineWindow.c()
                }
            }
        }
        return presentWindowStartTime
    }

    /**
     * Each call registers the same receiver instance again; only its creation happens once.
     */
    private fun registerAdReceiver() {
        if (!::adReceiver.isInitialized) {
            adReceiver = AdvertisementReceiver()
        }
        adReceiver.registerReceiver(applicationContext, adReceiver)
    }

    /**
     * The ad flag takes priority, then isLive decides between LIVE and VOD, and the chosen value
     * is stored and returned. For example, false while the player reports live gives LIVE.
     */
    private fun setNowPlayingContentType(isPlayingVideoAd: Boolean): PlaybackActions {
        return when {
            isPlayingVideoAd -> {
                nowPlayingContentType = PlaybackActions.ADVERTISEMENT
                return nowPlayingContentType
            }

            isLive() -> {
                nowPlayingContentType = PlaybackActions.LIVE
                return nowPlayingContentType
            }

            else -> {
                nowPlayingContentType = PlaybackActions.VOD
                return nowPlayingContentType
            }
        }
    }

    /**
     * Both steps read nowPlayingContentType, so it must be set before this runs.
     */
    private fun setNowPlayingPlaybackActions() {
        playerNotificationManager?.apply {
            setPlaybackActions(nowPlayingContentType)
        }
        updateQueueNavigator()
    }

    private fun unregisterAdReceiver() {
        if (::adReceiver.isInitialized) {
            adReceiver.unregisterReceiver(applicationContext, adReceiver)
        }
    }

    /**
     * Only VOD content gets the queue navigator. During ads and live streams the connector has no
     * queue navigation.
     */
    private fun updateQueueNavigator() {
        mediaSessionConnector.setQueueNavigator(
            when (nowPlayingContentType) {
                PlaybackActions.ADVERTISEMENT -> null
                PlaybackActions.VOD -> queueNavigator
                PlaybackActions.LIVE -> null
            }
        )
    }

    /**
     * Requires registerAdReceiver to have run first; otherwise the lateinit adReceiver throws.
     */
    fun addAdListener(listener: AdEventListener) {
        adReceiver.addListener(listener)
    }

    /**
     * Clear the Media browser in the service.
     */
    protected fun destroyMediaBrowser() {
        AudioControllerAdapter.destroy()
    }

    fun getAdEventListener(): AdEventListener {
        return adEventListener
    }

    /**
     * Returns -1 when no player exists.
     */
    fun getContentDuration(): Long =
        currentPlayer?.contentDuration ?: -1L

    fun getCurrentPlayer(): ExoPlayer? {
        return currentPlayer
    }

    fun hidePlayerNotification() {
        playerNotificationManager?.detachPlayerFromNotificationManager()
    }

    /**
     * Returns the player's I0() result, or false when there is no player.
     */
    fun isLive(): Boolean =
        currentPlayer?.I0() ?: false

    /**
     * Returns false when there is no player, no track access, or tracks.b reports a video track.
     * Otherwise it returns true as soon as an audio group passes both g() and h().
     */
    fun isPlayingAudioStream(): Boolean {
        var audioTrackSelected = false
        val player = currentPlayer
        if (player != null && player.isCommandAvailable(Player.COMMAND_GET_TRACKS)) {
            val tracks = player.currentTracks
            if (tracks.b(C.TRACK_TYPE_VIDEO)) {
                //if there is video track, video is playing
                return false
            }

            for (group: Tracks.Group in tracks.groups) {
                if (C.TRACK_TYPE_AUDIO == group.type) {
                    //if there is an audio track is selected, audio is playing.
                    audioTrackSelected = group.g() && group.h()
                    if (audioTrackSelected)
                        return true
                }
            }
        }

        // This line is reached only when no audio group passed, so the value here is always false.
        return audioTrackSelected
    }

    /**
     * Sends the current playback position, duration and epoch time to the session clients.
     */
    fun notifyCurrentPlaybackProgress() {
        // Does nothing without a player and stops early on an empty timeline, so clients get no
        // progress event before media is loaded.
        currentPlayer?.apply {
            val timeLine = currentTimeline
            if (timeLine.isEmpty) {
                audioServiceLogger.trace { "Timeline is empty" }
                return
            }
            val position = a0()
            val duration = duration
            // Can be C.TIME_UNSET when I0() is false, so clients must accept that value.
            val currentEpochTime = getCurrentTimeInEpoch()
            val notifyIntent = Bundle().apply {
                putLong("current-position", position)
                putLong("content-duration", duration)
                putLong(
                    "content-epoch-time",
                    currentEpochTime
                )
            }
            mediaSession.sendSessionEvent(
                "notify-playback-progress-update",
                notifyIntent
            )
        }
    }

    /**
     * Notify the session clients about the on-going playback stream information.
     */
    fun notifyCurrentStreamInformation() {
        // Refreshes only the five listener-derived fields. averageRebufferTime, bufferingRate and
        // rebufferCount keep whatever handlePlaybackStatsReady last stored.
        streamInformation = streamInformation.copy(
            totalPlayTime = exoAnalyticsListener.f().c(),
            startupTime = exoAnalyticsListener.f().b(),
            droppedFramesCount = exoAnalyticsListener.f().e(),
            totalSeekTime = exoAnalyticsListener.f().f(),
            totalRebufferingTime =
            exoAnalyticsListener.f().d()
        )
        val notifyIntent = Bundle().apply {
            putParcelable("on-stream-info", streamInformation)
        }
        mediaSession.sendSessionEvent(
            "notify-on-stream-info-changed",
            notifyIntent
        )
    }

    /**
     * The order matters: session and token first, then the connector and its preparer, then
     * queueNavigator, and only then createExoplayer, which uses all of them.
     */
    override fun onCreate() {
        super.onCreate()
        audioServiceLogger.trace { "Service Created" }

        // Null when the package has no launch intent, and then the session gets no activity.
        val activityIntent =
            packageManager?.getLaunchIntentForPackage(packageName)?.let { sessionIntent ->
                PendingIntent.getActivity(
                    this,
                    0,
                    sessionIntent,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
            }

        mediaSession = MediaSessionCompat(this, "AudioBrowserService").apply {
            o(4)
            setSessionActivity(activityIntent)
            // The builder is kept in a field, and the first published state carries the action
            // flags in this constant.
            stateBuilder = PlaybackStateCompat.Builder()
                .setActions(516L)
            setPlaybackState(stateBuilder.build())
            isActive = true
        }

        // Set the session's token so that client activities can communicate with it.
        sessionToken = mediaSession.sessionToken

        // Links the analytics listener to the collector that createExoplayer gives to the player
        // builder.
        exoAnalyticsCollector.addListener(exoAnalyticsListener)

        mediaSessionConnector = MediaSessionConnector(mediaSession)

        mediaSessionConnector.setPlaybackPreparer(AudioPlaybackPreparer())
        queueNavigator = QueueNavigator(mediaSession)

        createExoplayer()
    }

    /**
     * To handle custom commands send by the activity/client.
     */
    override fun onCustomAction(action: String, extras: Bundle?, result: Result<Bundle>) {
        // The listed actions pass through the base MediaBrowserServiceCompat handler before the
        // custom handler, and any other action goes straight to the custom handler. In both cases
        // AudioServiceExoplayerImpl receives the same result object.
        when (action) {
            "action-update-metadata",
            "action-playback-rate",
            "action-playback-volume",
            "action-playback-seek",
            "action-playback-seek-forward",
            "action-playback-seek-backward",
            "action-seek-to-live-edge",
            "action-seek-to-particular-index",
            "action-add-playback-item",
            "action-playback-add-items_at_index",
            "action-playback-add-items",
            "action-playback-remove-item",
            "action-playback-remove-items",
            "replace-playback-list-item",
            "move-playback-list-item",
            "clear-playback-list" -> {
                super.onCustomAction(action, extras, result)
                customActionsImpl.performCustomAction(action, extras, result)
            }

            // For any other custom actions
            else -> customActionsImpl.performCustomAction(action, extras, result)
        }
    }

    /**
     * Releases the session before the player, then drops the ad listener and unregisters the
     * receiver.
     */
    override fun onDestroy() {
        releaseRemoteMediaSession()
        releaseExoplayer()
        removeAdListener(adEventListener)
        unregisterAdReceiver()
        audioServiceLogger.trace { "Service Destroyed" }
    }

    /**
     * Apps will check this method to make sure they are allowed to connect to your service.
     * The root is returned to every client, so any app may connect to this MediaSession.
     */
    override fun onGetRoot(
        clientPackageName: String,
        clientUid: Int,
        rootHints: Bundle?
    ): BrowserRoot {
        // Every client gets a non-null root, so connections are never refused. The root has no
        // children, because onLoadChildren sends null.
        val EMPTY_ROOT_ID = "empty_root_id"
        return BrowserRoot(EMPTY_ROOT_ID, null)
    }

    /**
     * Open Audio Service does not provide media browser support.
     */
    override fun onLoadChildren(
        parentId: String,
        result: Result<MutableList<MediaBrowserCompat.MediaItem>>
    ) {
        // Browsing not allowed
        result.sendResult(null)
    }

    /**
     * Ignores the intent. START_STICKY asks the system to recreate the service after it is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        return START_STICKY
    }

    /**
     * Stops playback and ad handling when the app task is removed, but unlike onDestroy it keeps
     * the player and the session.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        stopExoplayer()
        removeAdListener(adEventListener)
        unregisterAdReceiver()
        audioServiceLogger.trace { "On Task Removed" }
    }

    /**
     * Stops first so the progress notifier ends, then detaches the listeners and releases the
     * player. currentPlayer still refers to the released player afterwards.
     */
    protected fun releaseExoplayer() {
        stopExoplayer()
        currentPlayer?.removeListener(exoPlayerListener)
        currentPlayer?.removeAnalyticsListener(exoAnalyticsListener)
        currentPlayer?.release()
    }

    /**
     * onDestroy calls this before releaseExoplayer, so the session is already released when the
     * player is stopped.
     */
    protected fun releaseRemoteMediaSession() {
        mediaSession.apply {
            isActive = false
            release()
        }
        mediaSessionConnector.setPlayer(null)
    }

    /**
     * Has the same precondition as addAdListener: adReceiver must already exist.
     */
    fun removeAdListener(listener: AdEventListener) {
        adReceiver.removeListener(listener)
    }

    /**
     * Only replaces the field, and a listener already added to the receiver stays there. Later
     * removals pass whichever listener the field holds at that time.
     */
    fun setAdEventListener(adEventListener: AdEventListener) {
        this.adEventListener = adEventListener
    }

    /**
     * Swaps the reference only. Listeners, the connector and the notification manager stay bound
     * to the player from createExoplayer.
     */
    fun setCurrentPlayer(player: ExoPlayer?) {
        currentPlayer = player
    }

    /**
     * Keeps ADVERTISEMENT while an ad is in progress and otherwise recomputes LIVE or VOD. It
     * builds the notification from that type, then applies the matching actions and queue
     * navigator.
     */
    fun showPlayerNotification() {
        val isAdPlaying = nowPlayingContentType == PlaybackActions.ADVERTISEMENT
        playerNotificationManager?.apply {
            attachPlayerToNotificationManager(
                PlayerNotificationProperties()
            )
            val playerNotificationConfiguration =
                fetchNotificationConfig(setNowPlayingContentType(isAdPlaying))
            createNotification(playerNotificationConfiguration)
        }
        setNowPlayingPlaybackActions()
    }

    /**
     * Sets the flag first, so later posted notifications do not repeat this. Starting the service
     * by intent keeps it running apart from bound clients, and startForeground then attaches the
     * notification.
     */
    protected fun startServiceAndForegroundNotification(notificationId: Int, notification: Notification) {

        isForegroundServiceStarted = true
        ContextCompat.startForegroundService(
            applicationContext, Intent(
                applicationContext,
                ServiceUtil.audioBrowserServiceClass
            )
        )
        startForeground(notificationId, notification)
        audioServiceLogger.trace { "Foreground service started" }
    }

    /**
     * Also stops the progress notifier, so no progress events follow a stop.
     */
    protected fun stopExoplayer() {
        currentPlayer?.stop()
        exoPlayerListener.stopPlaybackProgressNotifier()
    }

    /**
     * Removes the notification and resets the flag, so the next posted notification promotes the
     * service again, then asks the service to stop.
     */
    protected fun stopServiceAndForegroundNotifications() {
        stopForeground(STOP_FOREGROUND_REMOVE)
        isForegroundServiceStarted = false
        stopSelf()
        audioServiceLogger.trace { "Foreground service Stopped" }
    }

    /**
     * This inner class provides the media descriptions of the current playlist items to the session queue.
     */
    open inner class QueueNavigator(mediaSession: MediaSessionCompat) : TimelineQueueNavigator(mediaSession) {
        /**
         * An index beyond currentPlaylistItems gives an empty description instead of failing; for
         * example, window 3 with two items.
         */
        override fun getMediaDescription(player: Player, windowIndex: Int): MediaDescriptionCompat {
            return if (windowIndex < currentPlaylistItems.size) {
                currentPlaylistItems[windowIndex].description
            } else {
                MediaDescriptionCompat.Builder().build()
            }
        }
    }

    /**
     * This inner class implements [MediaSessionConnector.PlaybackPreparer] in order to perform
     * preparations on player through media session and notification(if present) buttons.
     */
    protected open inner class AudioPlaybackPreparer : MediaSessionConnector.PlaybackPreparer {

        //Return a set of actions supported that are supported while preparing for playback
        override fun getSupportedPrepareActions(): Long {
            return 4439417L
        }

        override fun onPrepareFromMediaId(mediaId: String, playWhenReady: Boolean, extras: Bundle?) {

        }

        override fun onPrepareFromSearch(query: String, playWhenReady: Boolean, extras: Bundle?) {

        }

        /**
         * Prepare the media player for playing the media item carried in the given Bundle of extras,
         * either from a download or as a standard media item, starting from the initial start time.
         */
        override fun onPrepareFromUri(uri: Uri, playWhenReady: Boolean, extras: Bundle?) {
            // Without extras nothing is prepared. The uri is never used, because the media item
            // comes only from the extras.
            if (extras == null) {
                return
            }
            mediaSessionConnector.E()
            // A missing start time defaults to 0.
            val initialStartPosition = extras.getLong(
                "initial-start-time",
                0L
            )
            stopLivePlaybackOnPause = extras.getBoolean(
                "stop-live-playback-on-pause",
                false
            )

            /*
            * In here, we have to validate which configuration is sent by client
            * Download Based player or Standard Media Builder
            * */

            //Retrieve Media Item to Start Playback from Service
            val mediaItemToPlay = extras.fromMediaItemBundle()
            // When no media item can be read from the extras, only E() and the two flags above
            // take effect.
            if (mediaItemToPlay != null) {
                val downloadId =
                    extras.getString("download-id", "")

                // A missing or blank "download-id" means a standard media item, and any non-blank
                // id builds a download media source.
                val isDownloadedMediaItem = downloadId.isNotBlank()
                if (isDownloadedMediaItem) {
                    audioServiceLogger.trace { "Download configuration while creating player in service" }
                    val mediaSource =
                        customActionsImpl.createDownloadMediaSource(mediaItemToPlay, downloadId)
                    getCurrentPlayer()?.setMediaSource(
                        mediaSource,
                        initialStartPosition
                    )
                } else {
                    getCurrentPlayer()?.setMediaItem(mediaItemToPlay, initialStartPosition)
                }
                // Both branches meet here, so c() and updateCurrentPlaylist run only after the
                // player has its new media.
                getCurrentPlayer()?.c()
                customActionsImpl.updateCurrentPlaylist()
            }
        }

        override fun onCommand(player: Player, command: String, extras: Bundle?, cb: ResultReceiver?): Boolean {
            TODO("Not yet implemented")
        }

        override fun onPrepare(playWhenReady: Boolean) { }
    }

    private inner class NotificationListener : PlayerNotificationManager.NotificationListener {
        /**
         * A cancelled notification stops playback and ends the foreground service, whether or not
         * the user dismissed it.
         */
        override fun onNotificationCancelled(notificationId: Int, dismissedByUser: Boolean) {
            stopExoplayer()
            stopServiceAndForegroundNotifications()
        }

        /**
         * Only the first post after a start or a stop promotes the service; later posts for
         * notification updates are skipped here.
         */
        override fun onNotificationPosted(notificationId: Int, notification: Notification, ongoing: Boolean) {
            if (!isForegroundServiceStarted) {
                startServiceAndForegroundNotification(notificationId, notification)
                audioServiceLogger.trace { "On notification posted" }
            }
        }
    }
}
