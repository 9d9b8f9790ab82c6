/*
 * Wraps the Google PAL nonce loader so a caller can suspend for a nonce and then forward playback
 * and ad interaction signals. The NonceLoader is built at construction with the storage consent
 * choice. initialize builds a NonceRequest from the configuration, asks the loader for a
 * NonceManager, and turns the loader's success or failure listener into a suspended Result. On
 * success the manager is kept, and the touch, click and playback methods forward to it, so they
 * take effect only after initialize has returned Success.
 */
package com.ixletor.vstb7.pal.internal

import android.content.Context
import android.view.MotionEvent
import com.google.ads.interactivemedia.pal.ConsentSettings
import com.google.ads.interactivemedia.pal.NonceLoader
import com.google.ads.interactivemedia.pal.NonceManager
import com.google.ads.interactivemedia.pal.NonceRequest
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.pal.PALSession
import com.ixletor.vstb7.pal.error.ErrorCodes
import com.ixletor.vstb7.pal.model.PALConfiguration
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

internal class PALSessionImpl(
    context: Context,
    private val palConfiguration: PALConfiguration,
    allowStorage: Boolean,
    internal val logger: Logger = defaultLogger,
) : PALSession {
    /**
     * Null until a load succeeds, and each signal method checks it, so signals sent before that
     * are dropped.
     */
    private var nonceManager: NonceManager? = null
    private lateinit var nonceRequest: NonceRequest
    /**
     * Created once per session, and storage is permitted only when allowStorage is true.
     */
    private var nonceLoader: NonceLoader? =
        NonceLoader(context, ConsentSettings.builder().allowStorage(allowStorage).build())

    /**
     * Builds a new request from the configuration on every call, then reports the nonce, or a
     * failure carrying SESSION_INIT_FAILURE and the exception message, through the callback from
     * the loader's listeners.
     */
    private fun initializeInner(callback: (Result<String, Error>) -> Unit) {
        nonceRequest = createNonceRequest(palConfiguration)
        nonceLoader?.loadNonceManager(nonceRequest)
            ?.addOnSuccessListener { localNonceManager ->
                logger.trace { "PAL session initialized" }
                // Stored before the callback runs so that signal methods called after initialize
                // returns reach this manager.
                nonceManager = localNonceManager
                val nonce = localNonceManager.nonce
                logger.trace { "Nonce generated" }
                callback.invoke(Result.Success(nonce))
            }
            ?.addOnFailureListener { e ->
                val message = "PAL session initialization failed: ${e.message}"
                logger.trace { message }
                callback.invoke(
                    Result.Failure(Error.create(ErrorCodes.SESSION_INIT_FAILURE, message)),
                )
            }
    }

    /**
     * Suspends until one of the loader's listeners fires and returns its Result, logging the error
     * again on failure.
     */
    override suspend fun initialize(): Result<String, Error> {
        return suspendCancellableCoroutine { continuation ->
            initializeInner { result ->
                val sessionInitResult: Result<String, Error> = when (result) {
                    is Result.Success -> {
                        Result.Success(result.value)
                    }
                    is Result.Failure -> {
                        logger.trace { "${result.value}" }
                        Result.Failure(result.value)
                    }
                }
                continuation.resume(sessionInitResult)
            }
        }
    }

    private fun createNonceRequest(palConfig: PALConfiguration): NonceRequest =
        NonceRequest.builder()
            .also { nonceRequestBuilder ->
                palConfig.continuousPlayback?.let { nonceRequestBuilder.continuousPlayback(it) }
                nonceRequestBuilder.descriptionURL(palConfig.descriptionUrl.toString())
                nonceRequestBuilder.iconsSupported(palConfig.iconsSupported)
                // Optional settings are passed to the builder only when set, and the numeric ones
                // are converted with toInt first.
                palConfig.nonceLengthLimit?.let { nonceRequestBuilder.nonceLengthLimit(it.toInt()) }
                nonceRequestBuilder.playerType(palConfig.playerType)
                nonceRequestBuilder.playerVersion(palConfig.playerVersion)
                nonceRequestBuilder.ppid(palConfig.ppid)
                palConfig.willAdAutoPlay?.let { nonceRequestBuilder.willAdAutoPlay(it) }
                palConfig.willAdPlayMuted?.let { nonceRequestBuilder.willAdPlayMuted(it) }
                palConfig.videoHeight?.let { nonceRequestBuilder.videoPlayerHeight(it.toInt()) }
                palConfig.videoWidth?.let { nonceRequestBuilder.videoPlayerWidth(it.toInt()) }
                nonceRequestBuilder.omidPartnerName(palConfig.omidPartnerName)
                nonceRequestBuilder.omidPartnerVersion(palConfig.omidPartnerVersion)
            }
            .build()

    /**
     * Each signal method returns Unit and does nothing while nonceManager is still null.
     */
    override fun onVideoViewTouch(motionEvent: MotionEvent) =
        nonceManager?.sendAdTouch(motionEvent) ?: Unit

    override fun sendClick() = nonceManager?.sendAdClick() ?: Unit

    override fun sendPlaybackEnd() = nonceManager?.sendPlaybackEnd() ?: Unit

    override fun sendPlaybackStart() = nonceManager?.sendPlaybackStart() ?: Unit
}
