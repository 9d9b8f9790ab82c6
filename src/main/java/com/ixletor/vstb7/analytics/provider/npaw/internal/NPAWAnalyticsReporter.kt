/*
 * Forwards the app's playback and application analytics events to the NPAW plugin, with one
 * process-wide singleton holding the plugin, the current video adapter and the attached player.
 * initialize must run first; until then every report is silently dropped. A PLAYBACK_REQUEST event
 * builds a fresh video adapter, and playback events only reach NPAW once a player adapter exists.
 * When the player signals its raw player is ready, the listener wraps it in a player adapter, then
 * fires any playback request that was held back. Application events go straight to the plugin's
 * app analytics.
 */
package com.ixletor.vstb7.analytics.provider.npaw.internal

import android.app.Application
import android.content.Context

import androidx.media3.exoplayer.ExoPlayer

import com.npaw.NpawPlugin
import com.npaw.NpawPluginProvider
import com.npaw.analytics.video.VideoAdapter
import com.npaw.analytics.video.player.PlayerAdapter
import com.npaw.core.options.AnalyticsOptions
import com.npaw.core.util.extensions.Log
import com.npaw.diagnostics.DiagnosticOptions
import com.npaw.media3.exoplayer.Media3ExoPlayerAdapter
import com.ixletor.vstb7.analytics.model.AnalyticsReporter
import com.ixletor.vstb7.analytics.model.ApplicationEvent
import com.ixletor.vstb7.analytics.model.CommonReportingData
import com.ixletor.vstb7.analytics.model.PlaybackEvent
import com.ixletor.vstb7.analytics.model.ReportingSessionType
import com.ixletor.vstb7.analytics.provider.npaw.NPAWConfiguration
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.ad.AdComposedPlayer
import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.logging.Logger

private const val REPORT_TRIGGER_TIMEOUT_MS: Long = (60 * 5 * 1000L) // Report triggered after 5 minutes.
private const val ANALYTICS_REPORTER_TAG = "QP-ANALYTICS-NPAW-REPORTER"

/**
 * Built on first use, so the platform logger factory is not touched until something is logged.
 */
internal val defaultNPAWAnalyticsReporterLogger: Logger by lazy {
    FoundationFactory.defaultPlatformFactory().loggerWith {
        tag(ANALYTICS_REPORTER_TAG)
        prefixCallSiteInfo(true)
        maxVerboseLevel(Logger.DEFAULT_LOGGER_LEVEL)
    }
}

internal object NPAWAnalyticsReporter : AnalyticsReporter {

	override var provider: AnalyticsReporter.Provider = AnalyticsReporter.Provider.NPAW

	private var appContext: Application? = null

	private var npawPlugin: NpawPlugin? = null

	private var videoAdapter: VideoAdapter? = null

	private var player: Player? = null

	// Player adapter wrapping the raw ExoPlayer once it is ready
	private class Media3ExoPlayerAdapterProxy(context: Context, exoPlayer: ExoPlayer) :
		Media3ExoPlayerAdapter(context, exoPlayer) {
		companion object
	}

	// Playback events reported before a player adapter is available, keyed by event name
	private val deferredPlayerEvents: MutableMap<String, Map<String, String?>?> = mutableMapOf()

	/**
	 * Skips everything before initialize has set the context. The raw player must be an ExoPlayer,
	 * or the cast throws.
	 */
	private val internalPlayerListener = object : Player.Listener {
		override fun onRawPlayerReady() {
			if (appContext == null) return

			player?.let { player ->
				player.rawPlayer?.let {
					val adapter: Media3ExoPlayerAdapter =
						Media3ExoPlayerAdapterProxy(appContext ?: throw UninitializedPropertyAccessException("appContext"), it as ExoPlayer)
					videoAdapter?.setPlayerAdapter(adapter)
					// Ad-composed players do not flush the held events here; their ad adapter is
					// handed the same map instead.
					if (player !is AdComposedPlayer) {
						maybeFireDeferredEvents(adapter)
					}
				}

				// Initialize AdAdapter if the player supports ad playback...
				if (player is AdComposedPlayer) {
					videoAdapter?.setAdAdapter(NPAWAdPlayerAdapter(player, deferredPlayerEvents))
				}
			}
		}
	}

	/**
	 * Each value is turned into a string, and null becomes "null", e.g. {bitrate=3000, x=null}
	 * becomes {bitrate="3000", x="null"}. The event is dropped if there is no player adapter yet.
	 */
	private fun reportEvent(event: String, reportingData: Map<String, Any?>?) {
		// Values are passed to NPAW as strings
		reportingData?.mapValues { it.value.toString() }.let { data ->
			videoAdapter?.playerAdapter?.fireEvent(event, data?.toMutableMap())
		}
	}

	override fun reportEvent(event: String, reportingData: Map<String, Any?>?, sessionType: ReportingSessionType) {
		when (sessionType) {
			ReportingSessionType.PLAYBACK -> {
				// A request starts a new playback session, so the adapter is rebuilt before the
				// event is sent.
				if (event == PlaybackEvent.PLAYBACK_REQUEST.event) {
					initializeVideoAdapter(reportingData)

					// Without a player to report with, the request is kept to be fired later
					val successfullyReported = maybeReportPlayerEvent(event, reportingData)

					if (!successfullyReported) {
						// Keyed by event name, so a second request before the player is ready
						// overwrites the first.
						deferredPlayerEvents[event] = reportingData?.mapValues { it.value.toString() }
					}
				} else {
					reportEvent(event, reportingData)
				}
			}
			ReportingSessionType.APPLICATION -> {
				// Before initialize or after reset the plugin is null, and every branch does
				// nothing.
				reportingData?.mapValues { it.value.toString() }.let {
					if (event == ApplicationEvent.APP_START.event) {
						npawPlugin?.getAppAnalytics()?.fireSessionStart(null, it)
					} else if (event == ApplicationEvent.APP_END.event) {
						npawPlugin?.getAppAnalytics()?.fireSessionStop()
					} else if (event == ApplicationEvent.APP_ERROR.event) {
						npawPlugin?.getAppAnalytics()?.fireEvent(event, it)
					} else {
						npawPlugin?.getAppAnalytics()?.fireEvent(event, it)
					}
				}
			}
		}
	}

	private fun initializeVideoAdapter(optionsData: Map<String, Any?>?) {
		// The identifier is the content ID's hash code as text, e.g. "a" gives "97".
		videoAdapter = npawPlugin?.videoBuilder()?.let {
			(optionsData?.get("content_id") as? String)?.let { contentID ->
				it.setIdentifier(contentID.hashCode().toString())
			}
			it.build()
		}.also {
			it?.options?.apply {
				// Values that are not Strings become null rather than failing.
				this.contentId = optionsData?.get("content_id") as? String
				this.contentTitle = optionsData?.get("content_name") as? String
				this.contentEpisodeTitle = optionsData?.get("episode_name") as? String
				this.contentChannel = optionsData?.get("channel") as? String
				this.contentGenre = optionsData?.get("genre") as? String
				this.nonFatalErrors = arrayOf("1002")
			}
		}
	}

	private fun maybeFireDeferredEvents(playerAdapter: Media3ExoPlayerAdapter) {
		// The map keeps insertion order, so held events fire in the order they arrived. Clearing
		// afterwards stops them firing again on a later ready signal.
		if (deferredPlayerEvents.isEmpty().not()) {
			deferredPlayerEvents.entries.forEach {
				defaultNPAWAnalyticsReporterLogger.trace { "Firing deferred event: ${it.key}" }
				playerAdapter.fireEvent(it.key, it.value?.toMutableMap())
			}
			deferredPlayerEvents.clear()
		}
	}

	/**
	 * Returns true only when the adapter already wraps a player.
	 */
	private fun maybeReportPlayerEvent(event: String, reportingData: Map<String, Any?>?): Boolean {
		if (videoAdapter?.playerAdapter?.player != null) {
			reportEvent(event, reportingData)
			return true
		}

		return false
	}

	fun attachPlayer(player: Player) {
		// Re-attaching the same instance would register the listener twice.
		if (player == this.player) { return }

		defaultNPAWAnalyticsReporterLogger.trace { "Attaching new player instance." }
		this.player = player

		player.addListener(internalPlayerListener)
	}

	override fun initialize(config: AnalyticsReporter.Configuration) : Error? {
		// Other providers' configurations are ignored, and no error is returned.
		if (config !is NPAWConfiguration) {
			return null
		}

		val options = AnalyticsOptions().apply {
			this.enabled = true
		}

		// The interval is 5 * 60 * 1000 = 300000 ms.
		val diagnosticOptions = DiagnosticOptions(false, true, true, 5 * 60 * 1000L)

		// The context must be an Application, or the cast throws.
		appContext = config.appContext as Application
		NpawPluginProvider.initialize(config.accountCode, appContext!!, options, null, diagnosticOptions, Log.Level.VERBOSE)

		npawPlugin = NpawPluginProvider.getInstance()
		npawPlugin?.getAnalyticsOptions()?.setAutoDetectBackground(false)


		return null
	}

	fun resetPlaybackSession() {
		// Held events are cleared first, so a stale request is not fired for the next player.
		deferredPlayerEvents.clear()
		videoAdapter?.destroy()
		videoAdapter = null
	}

	/**
	 * Applies only to the current video adapter. A later PLAYBACK_REQUEST replaces that adapter,
	 * so session metadata must come after it.
	 */
	override fun reportMetadata(sessionType: ReportingSessionType, metadata: Map<String, String>?) {
		if (sessionType == ReportingSessionType.PLAYBACK) {
			videoAdapter?.options?.setContentCustomDimensions(metadata)
		}
	}

	/**
	 * The playback session is torn down before the plugin is destroyed. Later calls do nothing
	 * until initialize runs again.
	 */
	override fun reset() {
		resetPlaybackSession()
		npawPlugin?.destroy()
		npawPlugin = null
	}

	override fun updateCommonReportingData(commonData: CommonReportingData) {
		// Each field is copied onto the plugin's options, and missing device or user data is
		// written as null.
		npawPlugin?.getAnalyticsOptions()?.appName = commonData.app.name
		npawPlugin?.getAnalyticsOptions()?.appReleaseVersion = commonData.app.version

		npawPlugin?.getAnalyticsOptions()?.deviceId = commonData.device?.deviceId
		npawPlugin?.getAnalyticsOptions()?.deviceBrand = commonData.device?.customDeviceManufacturer
		npawPlugin?.getAnalyticsOptions()?.deviceModel = commonData.device?.customDeviceName
		npawPlugin?.getAnalyticsOptions()?.deviceOsName = commonData.device?.platformName?.platformName

		npawPlugin?.getAnalyticsOptions()?.userId = commonData.user?.id
		npawPlugin?.getAnalyticsOptions()?.userType = commonData.user?.type?.toString()
		npawPlugin?.getAnalyticsOptions()?.profileId = commonData.user?.profileID
	}

	override fun updateMetadata(sessionType: ReportingSessionType, metadata: Map<String, String>) {
		if (sessionType == ReportingSessionType.PLAYBACK) {
			videoAdapter?.options?.setContentCustomDimensions(metadata)
		}
	}
}
