/*
 * Builds the player adapters used for playback. createAdapter first wraps the playlist items and
 * preload settings in an ExoPlayerMediaPlaylistAdapter, then passes that, a resolved logger and
 * the caller's settings into a new ExoPlayerAdapter, returned as a PlayerAdapter.
 * createAudioAdapter takes no input and returns whatever
 * AudioContentMediaControllerAdapter.getInstance() provides.
 */
package com.ixletor.vstb7.player.internal

import android.content.Context
import android.os.Looper
import android.view.Surface
import android.view.View
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.MediaPlaylistItem
import com.ixletor.vstb7.player.NetworkStack
import com.ixletor.vstb7.player.PlayerAdapter
import com.ixletor.vstb7.player.PlaylistPreloadConfiguration
import com.ixletor.vstb7.player.audio.browser.internal.AudioContentMediaControllerAdapter
import com.ixletor.vstb7.player.internal.exo.ExoPlayerAdapter
import com.ixletor.vstb7.player.internal.exo.defaultAdapterLogger
import com.ixletor.vstb7.player.internal.exo.playlist.ExoPlayerMediaPlaylistAdapter
import com.ixletor.vstb7.player.model.DRMScheme
import com.ixletor.vstb7.player.model.DecoderConfiguration
import com.ixletor.vstb7.player.model.MediaType
import com.ixletor.vstb7.player.model.PlaybackProperties
import com.ixletor.vstb7.player.model.SeekPreference
import androidx.media3.common.MediaMetadata

internal class PlayerAdapterFactory {

    /**
     * When downloadID is omitted it defaults to contentURL; mediaPlaylistItemList and
     * exoPlayerPreloadConfiguration may be null and are passed on unchanged to the playlist
     * adapter.
     */
    fun createAdapter(
        looper: Looper? = null,
        contentURL: String,
        mediaType: MediaType,
        contentId: String?,
        drmScheme: DRMScheme,
        downloadID: String = contentURL,
        mediaPlaylistItemList: List<MediaPlaylistItem>?=null,
        appContext: Context,
        title: String? = null,
        playbackProperties: PlaybackProperties,
        playWhenReady: Boolean,
        listener: PlayerAdapter.Listener,
        networkStack: NetworkStack,
        offlineStorageID: MediaMetadata? = null,
        externalSubtitleUrls:Array<String>?=null,
        externalAudioUrls: Array<String>?=null,
        userAgent: String? = null,
        drmLicenseUrl:String? = null,
        seekPreference: SeekPreference? = null,
        videoSurfaceView: View? = null,
        videoSurface: Surface? = null,
        logger: Logger? = null,
        mediaPlaylistCustomData:Map<String, String>? = null,
        decoderConfiguration: DecoderConfiguration,
        isItOfflineAudioContent: Boolean,
        exoPlayerPreloadConfiguration: PlaylistPreloadConfiguration? = null
    ): PlayerAdapter {
        // A logger supplied by the caller is used as is; a null one falls back to
        // defaultAdapterLogger, so the adapter always receives a non-null logger.
        val adapterLogger = logger ?: defaultAdapterLogger
        val mediaPlaylistAdapter = ExoPlayerMediaPlaylistAdapter(appContext, mediaPlaylistItemList, exoPlayerPreloadConfiguration)
        // Arguments are positional, so their order must follow ExoPlayerAdapter's constructor
        // rather than this method's parameter list; for example playWhenReady goes after
        // mediaPlaylistCustomData here, and the playlist items and preload configuration reach the
        // adapter only through mediaPlaylistAdapter.
        return ExoPlayerAdapter(
            looper,
            contentURL,
            mediaType,
            contentId,
            drmScheme,
            downloadID,
            appContext,
            title,
            playbackProperties,
            listener,
            networkStack,
            offlineStorageID,
            externalSubtitleUrls,
            externalAudioUrls,
            userAgent,
            drmLicenseUrl,
            seekPreference,
            videoSurfaceView,
            videoSurface,
            mediaPlaylistCustomData,
            playWhenReady,
            mediaPlaylistAdapter,
            decoderConfiguration,
            adapterLogger,
            isItOfflineAudioContent
        )
    }

    fun createAudioAdapter(): AudioContentMediaControllerAdapter {
        return AudioContentMediaControllerAdapter.getInstance()
    }
}
