package com.ixletor.playback.ssai

import android.util.Log
import androidx.collection.ArrayMap
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.ixletor.playback.AdPlayerListener
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.player.ad.AdComposedPlayer

/**
 * Creates the server-side ad insertion players of createPlayer (Brightcove, MediaTailor): makes the
 * SDK builder, builds the player with it and, once built, registers the request's ad listener on it.
 */
internal class SSAIPlayerCreator {

    /**
     * [createBuilder] runs here, so an exception it throws (an unknown enum name in the config, say)
     * comes out of this call. On success the AdPlayerListener of [requestId] is registered on the
     * player and kept in [adPlayerListeners], where detachListener finds it.
     */
    suspend fun <B> createAsyncAdPlayer(
        requestId: Int,
        playbackProperties: ReadableMap?,
        reactContext: ReactApplicationContext,
        adPlayerListeners: ArrayMap<Int, AdPlayerListener>,
        createBuilder: () -> B,
        build: suspend (B) -> Result<AdComposedPlayer, Error>,
    ): Result<AdComposedPlayer, Error> {
        Log.d("QpNxgPlayer", "Creating SSAI player $requestId, playback properties: $playbackProperties")
        val result = build(createBuilder())
        if (result is Result.Success) {
            val adListener = AdPlayerListener(reactContext, requestId)
            adPlayerListeners[requestId] = adListener
            result.value.registerAdListener(adListener)
        }
        return result
    }
}
