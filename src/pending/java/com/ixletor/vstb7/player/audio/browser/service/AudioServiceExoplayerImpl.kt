/*
 * Maps string-named custom actions from browser clients onto calls on the player r, and keeps the
 * service's playlist copy matching the player's queue. performCustomAction switches on the action
 * name and reads its arguments from the extras Bundle. Query branches put their answer into a new
 * Bundle and hand it to result.g. updateCurrentPlaylist writes into the service's
 * mutablePlaylistItems and currentPlaylistItems, so it needs a live AudioBrowserService.
 * Downloaded content is wrapped as a MediaSource through createDownloadMediaSource instead of
 * being queued as a plain MediaItem.
 */
package com.ixletor.vstb7.player.audio.browser.service

import android.content.Context
import android.media.MediaMetadata
import android.os.Bundle
import android.support.v4.media.MediaMetadataCompat

import androidx.media.MediaBrowserServiceCompat

import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.r
import com.google.android.exoplayer2.source.MediaSource
import com.ixletor.vstb7.player.NetworkStack
import com.ixletor.vstb7.player.internal.fromMediaItemBundle
import com.ixletor.vstb7.player.internal.fromMediaItemsBundle
import com.ixletor.vstb7.player.internal.fromMediaSourceBundle
import com.ixletor.vstb7.player.internal.toMediaBrowserCompatItem
import com.ixletor.vstb7.player.internal.toMediaItemBundle
import com.ixletor.vstb7.player.internal.toMediaItemsBundle
import com.ixletor.vstb7.player.internal.getMediaType
import com.ixletor.vstb7.player.internal.exo.util.createDataSource
import com.ixletor.vstb7.player.internal.exo.util.createHttpDataSourceFactory

import mg.y_2

/**
 * Handles custom actions sent to the browser service against the player. Every playlist-changing
 * action then calls updateCurrentPlaylist so the service's list keeps matching the
 * player's queue.
 */
class AudioServiceExoplayerImpl(private var service: AudioBrowserService, private var currentPlayer: r, private var applicationContext: Context) {

    /**
     * Builds a fresh list by calling S0 for every index from zero up to the value of N0, so a
     * value of zero gives an empty list.
     */
    private fun getAllMediaPlaylistItems(): List<MediaItem> {
        val serverPlaylist = arrayListOf<MediaItem>()
        val count = currentPlayer.N0()
        for (i in 0 until count) {
            val item = currentPlayer.S0(i)
            serverPlaylist.add(item)
        }
        return serverPlaylist
    }


     /**
      * Makes an HTTP data source factory on the built-in network stack, passing 20000 twice, then
      * hands it to createDataSource with the item's b.a as a string, the download id and the media
      * type from b.b; the item's e and a go last.
      */
     fun createDownloadMediaSource(mediaItem: MediaItem, downloadID: String): MediaSource? {
        val dataSourceFactory = createHttpDataSourceFactory(applicationContext, NetworkStack.BUILT_IN, 20000, 20000, null, null)
        val mediaSource =  createDataSource(applicationContext, dataSourceFactory, mediaItem.b?.a.toString(), downloadID, getMediaType(mediaItem.b?.b), null, y_2(3),
         null, audioServiceLogger, null, null, null, null, mediaItem.e, mediaItem.a)

        return mediaSource

    }

    /*
        Extract your own custom actions for seek etc.. here
     */
    fun performCustomAction(action: String, extras: Bundle?, result: MediaBrowserServiceCompat.Result<Bundle>) {

        // An action name that matches no branch does nothing. Branches that need extras also skip
        // their call when extras is null, and those branches never call result.g.
        when(action){

            "action-playback-rate" ->{

                extras?.let {
                    // The one-argument PlaybackParameters constructor sets only the speed; a
                    // missing playback-rate key gives 1.0.
                    currentPlayer.b(PlaybackParameters(extras.getFloat("playback-rate", 1.0F)))
                }
            }
            "action-playback-volume" ->{
                extras?.let {
                    // A missing playback-volume key gives 1.0.
                    currentPlayer.setVolume(extras.getFloat("playback-volume",1.0F))
                }
            }

            "action-playback-seek" -> {
                extras?.let {
                    // Bundle.getLong returns 0 for an absent playback-seek-position, so a missing
                    // key passes 0 to h.
                    currentPlayer.h(it.getLong("playback-seek-position"))
                }
            }
            "action-playback-seek-forward" -> {
                currentPlayer.seekForward()
            }
            "action-playback-seek-backward" -> {
                currentPlayer.seekBack()
            }

            "action-seek-to-particular-index" ->{
                extras?.let {
                    // Absent keys read as 0, so an empty bundle seeks to index 0 at position 0.
                    val index  = it.getInt("index-at")
                    val positionMs = it.getLong("current-position")
                    currentPlayer.seekTo(index,positionMs)
                }
            }

            "action-seek-to-live-edge" ->{
                currentPlayer.o()
            }

            "action-playback-add-items" ->{
                extras?.let {
                    // The flag sits inside the nested playback-add-playback-items bundle. If the
                    // nested bundle or the flag is missing, the value is false and the plain
                    // MediaItem path runs.
                    val isDownloadedContent = it.getBundle("playback-add-playback-items")?.getBoolean("is-downloaded-content", false) ?: false
                    if(isDownloadedContent){
                        audioServiceLogger.trace { "Download configuration while Adding contents in service" }
                        val mediaSourceItems = it.fromMediaSourceBundle(this)
                        currentPlayer.B0(mediaSourceItems)
                        updateCurrentPlaylist()
                    }else {
                        val mediaItems = it.fromMediaItemsBundle()
                        currentPlayer.W(mediaItems)
                        updateCurrentPlaylist()
                    }
                }

            }
            "action-playback-add-items_at_index" ->{
                extras?.let {
                    val index  = it.getInt("index-at")
                    val mediaItems = it.fromMediaItemsBundle()
                    currentPlayer.R(index,mediaItems)
                    updateCurrentPlaylist()

                }


            }

            "action-add-playback-item" ->{
                extras?.let { bundle ->
                    val downloadID = bundle.getString("download-id","")
                    // If the nested bundle is missing or yields null, playbackItem is null and
                    // nothing is added.
                    val playbackItem =  bundle.getBundle("playback-add-playback-item")?.fromMediaItemBundle()
                    playbackItem?.let {
                        // download-id defaults to empty. An empty or blank id queues the item
                        // through T0 as it is; any other id first wraps it with
                        // createDownloadMediaSource and passes the result to v0.
                        if (!downloadID.isBlank()){
                            audioServiceLogger.trace { "Download configuration while Adding content in service" }
                            val mediaSourceItems = createDownloadMediaSource(playbackItem, downloadID)
                            currentPlayer.v0(mediaSourceItems)
                            updateCurrentPlaylist()
                        }else {
                            currentPlayer.T0(playbackItem)
                            updateCurrentPlaylist()
                        }
                    }

                }
            }

            "action-playback-remove-item" ->{
                extras?.let {
                    // index-at reads as 0 when absent, so a bare bundle acts on the first entry.
                    val index  = it.getInt("index-at")
                    currentPlayer.r(index)
                    updateCurrentPlaylist()
                }
            }
            "replace-playback-list-item" -> {
                extras?.let {
                    val index = it.getInt("index-at")
                    // Unlike action-add-playback-item, the item is read from the top-level extras
                    // rather than from a nested bundle.
                    val mediaItem = it.fromMediaItemBundle()
                    mediaItem?.let {
                        currentPlayer.W0(index,mediaItem)
                        updateCurrentPlaylist()
                    }

                }
            }
            "action-playback-remove-items" ->{
                extras?.let {
                    // Both indexes come from index-1 and index-2, each 0 when absent.
                    // move-playback-list-item uses the same keys.
                    val fromIndex = it.getInt("index-1")
                    val toIndex = it.getInt("index-2")
                    currentPlayer.s(fromIndex,toIndex)
                    updateCurrentPlaylist()
                }
            }
            "get-playback-list-item-count" -> {
                val count = currentPlayer.N0()
                val  bundle = Bundle()
                // Every reply stores its value under the action string itself, so the client reads
                // the answer back with the name it sent.
                bundle.putInt(action, count)
                result.g(bundle)
            }

            "get-previous-playback-item-index" -> {
                val previousIndex = currentPlayer.L0()
                val  bundle = Bundle()
                bundle.putInt(action, previousIndex)
                result.g(bundle)
            }

            "get-next-playback-item-index" -> {
                val nextPlaybackIndex = currentPlayer.Q0()
                val  bundle = Bundle()
                bundle.putInt(action, nextPlaybackIndex)
                result.g(bundle)
            }

            "get-current-playback-item-index" ->{
                val index = currentPlayer.T()
                val  bundle = Bundle()
                bundle.putInt(action, index)
                result.g(bundle)
            }

            "move-playback-list-item" ->{
                extras?.let {
                    val fromIndex = it.getInt("index-1")
                    val toIndex = it.getInt("index-2")
                    currentPlayer.U(fromIndex,toIndex)
                    updateCurrentPlaylist()
                }
            }

            "get-playback-list-item-at-index" ->{

               // Here index-1 holds the item index. It falls back to 0 both when the key is
               // missing and when extras is null.
               val index =  extras?.getInt("index-1", 0) ?: 0
                val mediaItem = currentPlayer.S0(index)
                val bundle = Bundle()
                bundle.putBundle(action, mediaItem.toMediaItemBundle())
                result.g(bundle)

            }

            "get-current-playback-item" ->{
                val mediaItem = currentPlayer.d0()
                val  bundle = Bundle()
                // When d0 yields null, the bundle is still passed to result.g, only empty.
                mediaItem?.let { bundle.putBundle(action, mediaItem.toMediaItemBundle()) }
                result.g(bundle)
            }

            "get-all-playback-list-items" ->{
                val items = getAllMediaPlaylistItems()
                val  bundle = Bundle()
                items?.let {
                    val itemsBundle = Bundle()
                    // The list is nested under the same key that action-playback-add-items reads
                    // its download flag from.
                    itemsBundle.putBundle("playback-add-playback-items",items.toMediaItemsBundle())
                    bundle.putBundle(action, itemsBundle)
                }
                result.g(bundle)
            }

            "action-update-metadata" ->{
                extras?.let {
                    // The framework MediaMetadata parcel is passed to MediaMetadataCompat.b inside
                    // the lambda given to M, which ignores its player argument. E is then called
                    // on the connector.
                    val metadata = it.getParcelable<MediaMetadata>("android-media-metadata")
                    service.mediaSessionConnector.M { player ->
                      MediaMetadataCompat.b(metadata)
                    }
                    service.mediaSessionConnector.E()
                }
            }
            "has-previous-playback-item" ->{
                val hasPreviousItem = currentPlayer.L()
                val  bundle = Bundle()
                bundle.putBoolean(action, hasPreviousItem)
                result.g(bundle)
            }

            "has-next-playback-item" ->{
                val hasNextItem   = currentPlayer.x()
                val  bundle = Bundle()
                bundle.putBoolean(action, hasNextItem)
                result.g(bundle)
            }

            "clear-playback-list" ->{
                // Like the other list changes, this branch calls updateCurrentPlaylist.
                currentPlayer.l()
                updateCurrentPlaylist()

            }


        }

    }
    /**
     * Clears the service list and re-adds every queue entry, so items removed, moved or replaced
     * on the player drop out as well as new ones appearing. For example, a queue of three yields
     * exactly three browser items, indexes 0 to 2, each converted with toMediaBrowserCompatItem.
     * currentPlaylistItems is then assigned mutablePlaylistItems.
     */
    fun updateCurrentPlaylist() {
        // N0 is called here for the log message and called again below for the loop bound.
        audioServiceLogger.trace { "No. of items in queue  "+ currentPlayer.N0() }

        // Rebuild the service playlist from the player's current queue
        val currentCount = currentPlayer.N0()

            service.mutablePlaylistItems.clear()

        for (i in 0 until currentCount) {
            val mediaItem = currentPlayer.S0(i)
            val item = mediaItem.toMediaBrowserCompatItem()
            service.mutablePlaylistItems.add(item)
        }

        service.currentPlaylistItems = service.mutablePlaylistItems

    }

}
