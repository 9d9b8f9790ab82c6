/*
 * Routes numbered auxiliary events from the adapter to listeners. Codes 201, 203, 204, 208, 210,
 * 211 and 213 reach player listeners, and 205 to 207 reach auxiliary listeners. Codes 202 and 212
 * only log, and 209 stores cue points on the player. Each callback receives eventData cast to the
 * type its code expects, and code 206 also runs the player's VFPO monitor once per event. Unknown
 * codes do nothing; CorePlayer calls this from a main-dispatcher coroutine.
 */
package com.ixletor.vstb7.player.internal

import com.ixletor.vstb7.player.MediaPlaylistItemTransitionInfo
import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.info.playback.MetadataInformation
import com.ixletor.vstb7.player.info.playback.NetworkInformation
import com.ixletor.vstb7.player.info.playback.StreamInformation
import com.ixletor.vstb7.player.model.TrackVariantInfo
import com.ixletor.vstb7.player.model.TrackVariantInfo.Type.AUDIO
import com.ixletor.vstb7.player.model.TrackVariantInfo.Type.TEXT
import com.ixletor.vstb7.player.model.TrackVariantInfo.Type.UNKNOWN
import com.ixletor.vstb7.player.model.TrackVariantInfo.Type.VIDEO
import com.ixletor.vstb7.player.model.VideoSize

internal fun dispatchAuxiliaryEvent(event: Int, player: CorePlayer, eventData: Any?) =
    when (event) {
        201 -> player.forEachPlayerListener {
            it.onTrackAvailabilityChanged()
        }

        // Only logged; no listener is told.
        202 -> player.playerLogger.trace { "Rendering first frame" }

        203 -> player.forEachPlayerListener {
            // Data that is null or not a VideoSize becomes a default VideoSize instead of failing.
            it.onVideoSizeChanged(eventData as? VideoSize ?: VideoSize())
        }

        204 -> player.forEachPlayerListener {
            // eventData must be a TrackVariantInfo (any other type throws), but only its type is
            // used, and each listener gets the variant freshly read from the adapter. An UNKNOWN
            // type logs an error once per registered listener, and logs nothing when no listener
            // is registered.
            when ((eventData as TrackVariantInfo).type) {
                VIDEO -> {
                    it.onActiveTrackVariantChanged(
                        player.playerAdapter.activeTrackVariant(VIDEO)
                    )
                }
                AUDIO -> {
                    it.onActiveTrackVariantChanged(
                        player.playerAdapter.activeTrackVariant(AUDIO)
                    )
                }
                TEXT -> {
                    it.onActiveTrackVariantChanged(
                        player.playerAdapter.activeTrackVariant(TEXT)
                    )
                }
                UNKNOWN -> player.playerLogger.error {
                    "Active track of unknown type just got selected: $eventData"
                }
            }
        }

        205 -> player.forEachAuxiliaryListener {
            // Missing or mistyped data becomes an empty NetworkInformation.
            val networkInformation = (eventData as? NetworkInformation)
                ?: NetworkInformation()

            it.onNetworkInfoChanged(networkInformation)
        }

        206 -> {
            // The raw info is resolved once. Each auxiliary listener then gets a copy adjusted by
            // the live session stats when they exist, computed separately for each listener.
            val streamInformation = (eventData as? StreamInformation)
                ?: StreamInformation()
            player.forEachAuxiliaryListener {
                val updatedStreamInformation =
                    player.playbackSessionStats?.getUpdatedStreamInfo(streamInformation)
                        ?: streamInformation

                it.onStreamInfoChanged(updatedStreamInformation)
            }

            // The monitor gets the raw stream info and runs once per event.
            player.videoFrameProcessingOffsetMonitor
                ?.adaptMaxBitRateOnLowVideoFrameProcessingOffset(streamInformation)
        }

        207 -> player.forEachAuxiliaryListener {
            // The cast sits inside the loop, so null or mistyped data throws only when at least
            // one auxiliary listener is registered.
            it.onMetadataInfoChanged(eventData as MetadataInformation)
        }

        208 -> player.forEachPlayerListener {
            // As with metadata, a non-Float value throws only if a player listener exists; code
            // 213 needs an Int in the same way.
            it.onAudioVolumeChanged(eventData as Float)
        }

        213 -> player.forEachPlayerListener {
            it.onDeviceAudioVolumeChanged(eventData as Int)
        }

        // Null data is ignored. Otherwise it must be a List of cue point positions (Long).
        209 -> eventData?.let {
            // The unchecked cast does not inspect the elements, and the player's cuePoints setter
            // then ignores an empty list.
            player.cuePoints = eventData as List<Long>
        }
        210 -> player.forEachPlayerListener {
            // The Pair carries the old rate first and the new rate second.
            val (oldRate, newRate) = (eventData as Pair<Float, Float>)
            it.onRateChanged(oldRate, newRate)
        }
        211 -> player.forEachPlayerListener {
            // Data that is null or not a transition info is skipped silently for each listener.
            eventData?.let { data ->
                (data as? MediaPlaylistItemTransitionInfo)?.let { info ->
                    it.onMediaPlaylistItemTransition(info)
                }
            }
        }

        // Only logged; no listener is told.
        212 -> player.playerLogger.trace { "Player queue has changed" }

        else -> Unit
    }
