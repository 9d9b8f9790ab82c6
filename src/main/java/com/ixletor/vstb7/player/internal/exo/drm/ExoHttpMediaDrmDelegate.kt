/*
 * Answers media3 DRM license requests by handing each key request to an app-supplied delegate and
 * blocking the calling thread until the delegate's callback fires. The request is first rebuilt
 * with a per-scheme Content-Type and a fallback license URL. The answer is then thrown as an
 * error, returned as key bytes, or, when empty, replaced by a plain HTTP license call.
 * Provisioning requests skip the delegate and go straight to the HTTP callback.
 */
package com.ixletor.vstb7.player.internal.exo.drm

import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.error.ExceptionalError
import com.ixletor.vstb7.player.PlayerAdapter
import com.ixletor.vstb7.player.drm.DRMDelegate
import com.ixletor.vstb7.player.drm.DRMKeyRequest
import com.ixletor.vstb7.player.internal.exo.error.ErrorfulException
import androidx.media3.exoplayer.drm.ExoMediaDrm
import androidx.media3.exoplayer.drm.HttpMediaDrmCallback
import androidx.media3.exoplayer.drm.MediaDrmCallback
import androidx.media3.exoplayer.drm.MediaDrmCallbackException
import java.util.UUID
import androidx.media3.common.C
import androidx.media3.common.util.ConditionVariable
import androidx.media3.datasource.DataSource

internal class ExoHttpMediaDrmDelegate (
    private val contentUrl: String,
    private val defaultLicenseUrl: String,
    dataSourceFactory: DataSource.Factory,
    private val drmRequestDelegate: DRMDelegate,
    private val listener: PlayerAdapter.Listener? = null,
    private val httpMediaDrmCallback: HttpMediaDrmCallback = HttpMediaDrmCallback(defaultLicenseUrl, dataSourceFactory)
) : MediaDrmCallback  {

    /**
     * Shared by every key request on this instance. It is closed before each delegate call and
     * opened by that call's callback.
     */
    private val conditionVariable = ConditionVariable()

    private fun toDRMKeyRequest(request: ExoMediaDrm.KeyRequest, uuid: UUID): DRMKeyRequest {
        val requestHeaders = mutableMapOf<String, String>().apply {
            val contentType = when (uuid) {
                C.PLAYREADY_UUID -> "text/xml"
                C.CLEARKEY_UUID -> "application/json"
                else -> "application/octet-stream"
            }
            put("Content-Type", contentType)
            // Only the scheme matching C.PLAYREADY_UUID also gets a SOAPAction header.
            if (C.PLAYREADY_UUID == uuid) {
                put("SOAPAction", "http://schemas.microsoft.com/DRM/2007/03/protocols/AcquireLicense")
            }
        }
        // An empty server URL in the key request falls back to the constructor's default URL.
        return DRMKeyRequest(
            defaultLicenseURL = request.licenseServerUrl.ifEmpty { defaultLicenseUrl },
            data = request.data,
            requestProperties = requestHeaders
        )
    }

    override fun executeKeyRequest(uuid: UUID, request: ExoMediaDrm.KeyRequest): ByteArray {
        // Written by the callback, possibly on another thread, and read only after
        // conditionVariable.block() returns.
        var keyBytes = byteArrayOf()
        var requestError: Error? = null
        // Closing first resets the gate, so block() below waits for this request's callback even
        // if an earlier request left it open.
        conditionVariable.close()
        drmRequestDelegate.onKeyResponseRequired(contentUrl, toDRMKeyRequest(request, uuid)) { bytes, error ->
            keyBytes = bytes ?: byteArrayOf()
            requestError = error
            conditionVariable.open()
        }
        // Waits until the delegate has answered the key request.
        conditionVariable.block()
        // On error, an internal MediaDrmCallbackException is rethrown unchanged. Otherwise the
        // listener is told about errors that carry an internal error, and an ErrorfulException
        // wrapping the error is thrown. With no error, null or empty bytes from the delegate make
        // the default HTTP callback perform the request itself.
        return requestError?.let { error ->
            (error as? ExceptionalError)?.getInternalException()?.let { internalException ->
                if (internalException is MediaDrmCallbackException) throw internalException
            }
            error.getInternalError()?.also { listener?.onError(error) }
            throw ErrorfulException(error)
        } ?: if (keyBytes.isEmpty()) httpMediaDrmCallback.executeKeyRequest(uuid, request) else keyBytes
    }

    @Throws(MediaDrmCallbackException::class)
    override fun executeProvisionRequest(uuid: UUID, request: ExoMediaDrm.ProvisionRequest): ByteArray {
        return httpMediaDrmCallback.executeProvisionRequest(uuid, request)
    }

}
