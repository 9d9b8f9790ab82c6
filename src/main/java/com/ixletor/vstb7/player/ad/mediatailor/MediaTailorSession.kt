/*
 * Declares an internal ad-session contract: a suspending create step and a suspending cue-point
 * fetch, both returning a Result that carries either a value or an Error, plus the session URL, an
 * optional nonce, load timing and release.
 */
package com.ixletor.vstb7.player.ad.mediatailor

import com.ixletor.vstb7.HttpClientConfiguration
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.player.ad.mediatailor.internal.SessionConfigurationRequestCreator
import com.ixletor.vstb7.player.ad.mediatailor.internal.ad.model.MediaTailorAdCuePoint

internal interface MediaTailorSession {
    val httpClientConfig: HttpClientConfiguration
    /**
     * Nullable, so a session may have no configuration request creator.
     */
    val sessionConfiguration: SessionConfigurationRequestCreator?

    var streamLoadingErrorInner: Error?
    fun streamLoadTimeMs(): Long

    suspend fun create(): Result<String, out Error>

    val sessionUrl: String
    val palNonce: String?

    suspend fun fetchAdSessionCuePoints(): Result<List<MediaTailorAdCuePoint>, out Error>
    fun release()
}
