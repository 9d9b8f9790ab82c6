/*
 * Builds the Media3 objects needed to start a stream: an HTTP data source factory on one of three
 * network stacks, an optional DRM session manager, and a MediaSource for HLS, DASH,
 * SmoothStreaming or progressive media. createDataSource takes the kinds of HTTP factory and DRM
 * session manager that the other two builders return, and turns a content URL into a playable
 * source. A completed download with the same ID changes the path in two places: its key set ID is
 * handed to the DRM session manager, and its bytes are read through a read-only cache in front of
 * the network. Playing such a download can also shorten its stored license expiry.
 */
package com.ixletor.vstb7.player.internal.exo.util

import android.content.Context
import android.content.res.Resources
import android.net.Uri

import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cronet.CronetDataSource
import androidx.media3.datasource.cronet.CronetUtil
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.dash.DashMediaSource
import androidx.media3.exoplayer.dash.DefaultDashChunkSource
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager
import androidx.media3.exoplayer.drm.DrmSessionManager
import androidx.media3.exoplayer.drm.DummyExoMediaDrm
import androidx.media3.exoplayer.drm.ExoMediaDrm
import androidx.media3.exoplayer.drm.FrameworkMediaDrm
import androidx.media3.exoplayer.drm.UnsupportedDrmException
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.smoothstreaming.DefaultSsChunkSource
import androidx.media3.exoplayer.smoothstreaming.SsMediaSource
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy

import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.NetworkStack
import com.ixletor.vstb7.player.PlayerAdapter
import com.ixletor.vstb7.player.drm.DRMDelegate
import com.ixletor.vstb7.player.internal.exo.defaultAdapterLogger
import com.ixletor.vstb7.player.internal.exo.drm.ExoHttpMediaDrmDelegate
import com.ixletor.vstb7.player.model.DRMScheme
import com.ixletor.vstb7.player.model.MediaType
import com.ixletor.vstb7.player.offline.Download
import com.ixletor.vstb7.player.offline.DownloadManager
import com.ixletor.vstb7.player.offline.internal.exo.ExoDownloadAdapter
import com.ixletor.vstb7.player.offline.legacy.ExoDownloadManagerAdapter
import com.ixletor.vstb7.player.offline.model.DownloadState
import com.ixletor.vstb7.player.offline.util.DownloadUtil
import com.ixletor.vstb7.util.epochTimeToIso8601UTCDate

import java.net.CookieHandler
import java.net.CookieManager
import java.net.CookiePolicy
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import androidx.media3.common.MediaMetadata

import okhttp3.OkHttpClient

import org.json.JSONException

/**
 * Prefix shared by every log line in the license expiry update, so those lines can be filtered
 * together.
 */
private const val DLE_LOGGER_TAG: String = "DUAL LICENSE EXPIRY: "

/**
 * The factory's data source comes from DownloadUtil, so items it builds read through the same
 * source as downloads do.
 */
internal fun getMediaSourceFactory(appContext: Context): DefaultMediaSourceFactory {
    return DefaultMediaSourceFactory(
        appContext
    ).setDataSourceFactory(DownloadUtil.getDataSourceFactory())
}

// Widevine is forced to L3 when the OS brand resource reads "harmony"
private fun maybeForceWidevineL3(appContext: Context, logger: Logger): Boolean {
    // getIdentifier returns 0 when the resource name does not exist, and getString(0) then throws
    // Resources.NotFoundException, which lands in the catch below.
    return try {
        appContext.getString(
            Resources.getSystem()
                .getIdentifier("config_os_brand", "string", "android")
        ) == "harmony"
    } catch (e: Resources.NotFoundException) {
        // A missing resource is treated as a normal device, so L3 is not forced.
        logger.error { e.message + " not found." }
        false
    }
}

/**
 * Returns null in two cases: the scheme has no UUID (DRMScheme.NONE), or the platform throws
 * UnsupportedDrmException while the manager is built.
 */
@OptIn(UnstableApi::class)
internal fun buildDRMSessionManager(
    appContext: Context,
    contentURL: String,
    drmScheme: DRMScheme,
    licenseURL: String,
    downloadID: String,
    drmRequestDelegate: DRMDelegate,
    downloadManager: ExoDownloadManagerAdapter? = DownloadManager.instance as? ExoDownloadManagerAdapter,
    logger: Logger,
    licenseResponseListener: PlayerAdapter.Listener? = null,
    userAgent: String? = null,
): DefaultDrmSessionManager? {
    try {

        // NONE maps to null, so clear content gets no session manager at all.
        val drmSchemeUUID = drmScheme.getUUIDForDRMScheme() ?: return null

        // License requests go through this HTTP factory with the given user agent, not through the
        // player's network stack factory.
        val okHttpDataSourceFactory = DefaultHttpDataSource.Factory().setUserAgent(userAgent)
        // The delegate executes key requests against licenseURL; the DRMDelegate and optional
        // listener are given the chance to act on requests and license responses.
        val exoHttpMediaDrmDelegate = ExoHttpMediaDrmDelegate(
            contentURL,
            licenseURL,
            okHttpDataSourceFactory,
            drmRequestDelegate,
            licenseResponseListener,
        )
        // The provider decides how the platform MediaDrm is opened: the L3-forcing provider only
        // when the OS brand check is true, otherwise the library default.
        val mediaDrmProvider =
            if (maybeForceWidevineL3(
                    appContext,
                    logger,
                )
            ) forceWidevineSecurityLevelToL3() else FrameworkMediaDrm.DEFAULT_PROVIDER

        // Single session; clear samples may play before keys arrive; clear video and audio tracks
        // also use DRM sessions, so switching between clear and encrypted periods does not need a
        // new session setup.
        val drmSessionManager = DefaultDrmSessionManager.Builder()
            .setUuidAndExoMediaDrmProvider(drmSchemeUUID, mediaDrmProvider)
            .setMultiSession(false)
            .setPlayClearSamplesWithoutKeys(true)
            .setUseDrmSessionsForClearContent(C.TRACK_TYPE_VIDEO, C.TRACK_TYPE_AUDIO)
            .build(exoHttpMediaDrmDelegate)

        // A null manager skips the offline key lookup, so the session manager will fetch licenses
        // online.
        if (downloadManager != null) {
            val exoDownload = findCompletedDownload(downloadID, downloadManager, logger)
            // Only a completed download that stored a non-empty key set ID switches the manager to
            // its saved keys; an empty or missing one keeps online license requests.
            if (exoDownload?.keySetID?.isNotEmpty() == true) {
                logger.debug { "Choosing DRMSession with valid keySetIDs" }
                // setMode must be called before the manager acquires any session, which holds here
                // because it has only just been built.
                drmSessionManager.setMode(0, exoDownload.keySetID)
            }
        }

        return drmSessionManager
    } catch (e: UnsupportedDrmException) {
        // The exception is only logged; callers see the null return below.
        logger.error { e.toString() }
    }
    return null
}

/**
 * Maps the scheme to the Media3 system UUID; the when is exhaustive over the enum, so adding a
 * scheme fails to compile until it is mapped here.
 */
private fun DRMScheme.getUUIDForDRMScheme(): UUID? {
    val drmSchemeUUID: UUID? = when (this) {
        DRMScheme.NONE -> null
        DRMScheme.WIDEVINE -> C.WIDEVINE_UUID
        DRMScheme.PLAYREADY -> C.PLAYREADY_UUID
        DRMScheme.CLEARKEY -> C.CLEARKEY_UUID
    }

    return drmSchemeUUID
}

/**
 * Returns a factory configured with the same user agent, timeouts and default headers whichever
 * stack is chosen; only the transport differs.
 */
@OptIn(UnstableApi::class)
internal fun createHttpDataSourceFactory(
    appContext: Context,
    networkStack: NetworkStack,
    connectTimeoutMs: Int,
    socketTimeoutMs: Int,
    userAgent: String?,
    httpHeaders: Map<String, String>?
): HttpDataSource.Factory {
    val httpDataSource: HttpDataSource.Factory = when (networkStack) {
        // Installs a new process-wide default CookieHandler on every call, replacing any earlier
        // default, so cookies set by the origin server are kept for later requests through the
        // built-in stack.
        NetworkStack.BUILT_IN -> {
            defaultAdapterLogger.trace { "Choosing Default Data source factory" }
            CookieManager().let {
                it.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER)
                CookieHandler.setDefault(it)
                DefaultHttpDataSource.Factory().setUserAgent(userAgent).setConnectTimeoutMs(connectTimeoutMs).setReadTimeoutMs(socketTimeoutMs)
            }.also { httpDataSourceFactory ->
                if (httpHeaders != null) {
                    // Headers become default request properties sent on every request made by data
                    // sources from this factory; null means none are added.
                    httpDataSourceFactory.setDefaultRequestProperties(httpHeaders)
                }
            }
        }

        NetworkStack.CRONET_GPS -> {
            defaultAdapterLogger.trace { "Choosing Cronet Data source factory" }
            // buildCronetEngine can return null when no Cronet provider is available; the elvis
            // branch then falls back to the built-in stack.
            CronetUtil.buildCronetEngine(appContext)?.let {

                // A new single-thread executor is created for each factory and carries Cronet's
                // network callbacks.
                val cronetEngineExecuter: ExecutorService = Executors.newSingleThreadExecutor()
                CronetDataSource.Factory(it, cronetEngineExecuter).setUserAgent(userAgent)
                    .setConnectionTimeoutMs(connectTimeoutMs).setReadTimeoutMs(socketTimeoutMs)
                    .also { httpDataSourceFactory ->
                        if (httpHeaders != null) {
                            httpDataSourceFactory.setDefaultRequestProperties(httpHeaders)
                        }
                    }
            } ?: defaultAdapterLogger.error { "CronetEngine instantiation failed" }.let {
                defaultAdapterLogger.trace { "Choosing Default Data source factory" }
                CookieManager().let {
                    it.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER)
                    CookieHandler.setDefault(it)
                    DefaultHttpDataSource.Factory().setUserAgent(userAgent).setConnectTimeoutMs(connectTimeoutMs).setReadTimeoutMs(socketTimeoutMs)
                }.also { httpDataSourceFactory ->
                    if (httpHeaders != null) {
                        httpDataSourceFactory.setDefaultRequestProperties(httpHeaders)
                    }
                }
            }
        }

        // A new OkHttpClient is built on each call with the timeouts converted to milliseconds;
        // unlike the built-in stack, no cookie handler is installed here.
        NetworkStack.OK_HTTP -> {
            defaultAdapterLogger.trace { "Choosing OK HTTP Data source factory" }
            val okHttp = OkHttpClient.Builder()
                .connectTimeout(connectTimeoutMs.toLong(), TimeUnit.MILLISECONDS)
                .readTimeout(socketTimeoutMs.toLong(), TimeUnit.MILLISECONDS).build()
            OkHttpDataSource.Factory(okHttp).setUserAgent(userAgent).also{ httpDataSourceFactory ->
                if(httpHeaders != null) httpDataSourceFactory.setDefaultRequestProperties(httpHeaders)
            }
        }
    }

    return httpDataSource

}

/**
 * The returned provider is called with the scheme UUID each time a MediaDrm is needed, and sets
 * the security level before the session manager can use the instance.
 */
@OptIn(UnstableApi::class)
private fun forceWidevineSecurityLevelToL3(): ExoMediaDrm.Provider {
    return ExoMediaDrm.Provider { uuid ->
        try {
            val provider = FrameworkMediaDrm.newInstance(uuid)
            provider.setPropertyString(MEDIA_DRM_SECURITY_LEVEL_PROPERTY_NAME, MEDIA_DRM_WIDEVINE_SECURITY_LEVEL_L3)
            return@Provider provider
        } catch (e: UnsupportedDrmException) {
            // An unsupported scheme yields a DummyExoMediaDrm instead of throwing out of the
            // provider.
            return@Provider DummyExoMediaDrm()
        }
    }
}

/**
 * Value written to the security level property to request L3.
 */
private const val MEDIA_DRM_WIDEVINE_SECURITY_LEVEL_L3 = "L3"

/**
 * MediaDrm property name read by forceWidevineSecurityLevelToL3.
 */
private const val MEDIA_DRM_SECURITY_LEVEL_PROPERTY_NAME = "securityLevel"

/**
 * Picks cache or network, chooses a media source factory by type, attaches DRM, then builds one
 * MediaItem and turns it into a MediaSource.
 */
@OptIn(UnstableApi::class)
internal fun createDataSource(
    appContext: Context,
    httpDSFactory: HttpDataSource.Factory,
    contentURL: String,
    downloadID: String,
    mediaType: MediaType,
    drmSessionManager: DrmSessionManager?,
    loadErrorHandlingPolicy: LoadErrorHandlingPolicy,
    downloadManager: ExoDownloadManagerAdapter? = DownloadManager.instance as? ExoDownloadManagerAdapter,
    logger: Logger,
    targetOffsetMs: Long? = null,
    minPlaybackSpeed: Float? = null,
    maxPlaybackSpeed: Float? = null,
    liveTargetOffsetMS: Long? = null,
    drmConfiguration: MediaMetadata? = null,
    cacheKey: String? = null
): MediaSource {

    // Check if download for this downloadID exists and is completed
    val exoDownload = findCompletedDownload(downloadID, downloadManager, logger)

    // Get appropriate DataSourceFactory (cached or http) based on availability of download
    val dataSourceFactoryToUse: DataSource.Factory =
        checkAndWrapCacheDataSource(appContext, downloadManager, exoDownload, httpDSFactory, logger)

    // Segments and manifests get separate factories built the same way, so both are read from
    // cache when a completed download exists.
    val segmentDataSourceFactory = DefaultDataSource.Factory(appContext, dataSourceFactoryToUse)
    val manifestDataSourceFactory = DefaultDataSource.Factory(appContext, dataSourceFactoryToUse)

    val mediaSourceFactory = when (mediaType) {
        MediaType.HLS -> HlsMediaSource.Factory(segmentDataSourceFactory).setLoadErrorHandlingPolicy(loadErrorHandlingPolicy)
        // With a live target offset the DASH factory also gets it as the fallback live offset;
        // without one the same factory is built without that setting.
        MediaType.DASH -> liveTargetOffsetMS?.let {
            DashMediaSource.Factory(
                DefaultDashChunkSource.Factory(segmentDataSourceFactory), manifestDataSourceFactory
            ).setLoadErrorHandlingPolicy(loadErrorHandlingPolicy).setFallbackTargetLiveOffsetMs(it)
        } ?: DashMediaSource.Factory(
            DefaultDashChunkSource.Factory(segmentDataSourceFactory), manifestDataSourceFactory
        ).setLoadErrorHandlingPolicy(loadErrorHandlingPolicy)

        MediaType.SMOOTH_STREAMING -> SsMediaSource.Factory(
            DefaultSsChunkSource.Factory(
                segmentDataSourceFactory
            ),
            manifestDataSourceFactory,
        ).setLoadErrorHandlingPolicy(loadErrorHandlingPolicy)

        // OTHER is played as a single progressive file, so no manifest factory is used.
        MediaType.OTHER -> ProgressiveMediaSource.Factory(segmentDataSourceFactory).setLoadErrorHandlingPolicy(loadErrorHandlingPolicy)
    }

    logger.trace { "Choosing $mediaSourceFactory as MediaSourceFactory for creating Datasource" }

    with(mediaSourceFactory) {
        if (drmSessionManager != null) {
            // The provider lambda returns this same manager for every media item the factory
            // creates.
            setDrmSessionManagerProvider { drmSessionManager }
        }
    }

    val mediaItemBuilder = MediaItem.Builder().setUri(Uri.parse(contentURL))
    // For a completed download, only its downloaded stream keys are requested, so playback selects
    // tracks that exist in the cache.
    exoDownload?.let {
        mediaItemBuilder.setStreamKeys(it.download.request.streamKeys)
        if (downloadManager != null) {
            // Runs each time a completed download is turned into a source, so the stored expiry
            // can only move earlier across plays.
            maybeUpdateDownloadContentLicenseExpiry(downloadManager, it, logger)
        }
    }
    drmConfiguration?.let { mediaItemBuilder.setMediaMetadata(it) }
    // The MIME type is set from the media type, so the item is not left to guess its format from
    // the URL.
    mediaItemBuilder.setMimeType(getExoMimeType(mediaType))
    cacheKey?.let { mediaItemBuilder.setCustomCacheKey(it) }
    // Null options become C.TIME_UNSET or C.RATE_UNSET, which leave the live defaults from the
    // media or player in force.
    mediaItemBuilder.setLiveConfiguration(
        MediaItem.LiveConfiguration.Builder()
            .setTargetOffsetMs(
                targetOffsetMs ?: C.TIME_UNSET,
            )
            .setMinPlaybackSpeed(minPlaybackSpeed ?: C.RATE_UNSET)
            .setMaxPlaybackSpeed(maxPlaybackSpeed ?: C.RATE_UNSET)
            .build()
    )

    return mediaSourceFactory.createMediaSource(mediaItemBuilder.build())
}

@OptIn(UnstableApi::class)
internal fun createDownloadMediaItem(
    downloadID: String,
    downloadManager: ExoDownloadManagerAdapter? = DownloadManager.instance as? ExoDownloadManagerAdapter,
    logger: Logger,
): MediaItem? {
    // Returns null when no completed download matches the ID or the manager is missing or not
    // initialized.
    val exoDownload = findCompletedDownload(downloadID, downloadManager, logger)
    return exoDownload?.download?.request?.toMediaItem()
}

/**
 * Returns a download only when the manager is initialized, one has this ID and its state is
 * COMPLETED; any other case gives null.
 */
private fun findCompletedDownload(
    downloadID: String,
    downloadManager: ExoDownloadManagerAdapter?,
    logger: Logger
): ExoDownloadAdapter? {
    // try to fetch download from downloadManager
    try {
        val download: Any? = downloadManager.let {
            if (it != null && it.isInitialized) {
                it.allDownloads.find { download ->
                    download.id == downloadID
                }
            } else {
                // Logs null when no manager was given and false when it exists but is not
                // initialized.
                logger.warn { "downloadManager not in proper state : ${it?.isInitialized}" }
                null
            }
        }?.takeIf {
            it.state == DownloadState.COMPLETED
        }
        // The match is cast to ExoDownloadAdapter for its key set ID and download request.
        return download as ExoDownloadAdapter?

    } catch (e: JSONException) {
        logger.error { "Download parsing failed: $e" }
        // A JSONException raised while listing downloads is treated the same as no completed
        // download.
        return null
    }
}

/**
 * Returns a cache-backed factory only when both the manager and a completed download exist;
 * otherwise the HTTP factory is returned as is.
 */
private fun checkAndWrapCacheDataSource(
    appContext: Context,
    downloadManager: ExoDownloadManagerAdapter?,
    exoDownload: ExoDownloadAdapter?,
    httpDataSourceFactory: DataSource.Factory,
    logger: Logger,
): DataSource.Factory {
    // The cache is read-only: setCacheWriteDataSinkFactory(null) stops playback writing to the
    // download cache, and FLAG_IGNORE_CACHE_ON_ERROR sends reads to the upstream network after a
    // cache read error.
    val dataSourceFactory: DataSource.Factory = if (downloadManager != null && exoDownload != null) {
        // Play it from cache
        logger.info { "Choosing Read Only Cache DataSource Factory for caching" }
        CacheDataSource.Factory(
        ).also {
            it.setCache(DownloadUtil.getDownloadCache())
                .setCacheWriteDataSinkFactory(null)
                .setUpstreamDataSourceFactory(DefaultDataSource.Factory(appContext, httpDataSourceFactory))
                .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
        }
    } else {
        // play it from network
        logger.info { "Choosing HTTP DataSource Factory for caching" }
        httpDataSourceFactory
    }

    return dataSourceFactory
}

private fun maybeUpdateDownloadContentLicenseExpiry(
    downloadManager: ExoDownloadManagerAdapter,
    download: Download,
    logger: Logger
) {
    // Based on remaining playback, calculate the new license expiry date
    val remainingPlaybackSeconds =
        downloadManager.retrievePlaybackRemaining(download.mediaURL)
    // Example: now is 1,000,000 ms and 3,600 s of playback remain, so the new expiry is 1,000,000
    // + 3,600,000 = 4,600,000 ms.
    val licenseExpiryBasedOnRemainingPlaybackMS =
        System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(remainingPlaybackSeconds)

    logger.info {
        "$DLE_LOGGER_TAG License expiry based on remaining playback: ${
            epochTimeToIso8601UTCDate(
                licenseExpiryBasedOnRemainingPlaybackMS
            )
        }"
    }

    val currentLicenseExpiryMS = downloadManager.retrieveLicenseExpiry(download.mediaURL)
    logger.info {
        "$DLE_LOGGER_TAG Current license expiry: ${
            epochTimeToIso8601UTCDate(currentLicenseExpiryMS)
        }"
    }

    // The expiry is only ever shortened: with a stored expiry of 5,000,000 ms the 4,600,000 ms
    // value is saved, while a stored 4,000,000 ms is kept.
    if (licenseExpiryBasedOnRemainingPlaybackMS < currentLicenseExpiryMS) {
        logger.info {
            "$DLE_LOGGER_TAG Updating current license expiry with : ${
                epochTimeToIso8601UTCDate(licenseExpiryBasedOnRemainingPlaybackMS)
            }"
        }
        // The new expiry is stored before invalidateDownloadExpiry runs, so the invalidation sees
        // the updated value.
        downloadManager.storeLicenseExpiry(
            download.mediaURL,
            licenseExpiryBasedOnRemainingPlaybackMS
        )

        // Call invalidate download expiry at the end
        downloadManager.invalidateDownloadExpiry(download)
    }
}
