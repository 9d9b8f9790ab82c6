package com.ixletor.vstb7.player.internal.exo.drm

import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.error.ExceptionalError
import com.ixletor.vstb7.player.PlayerAdapter
import com.ixletor.vstb7.player.drm.DRMDelegate
import com.ixletor.vstb7.player.drm.DRMKeyRequest
import com.ixletor.vstb7.player.internal.exo.error.ErrorfulException
import e6.ExoMediaDrm
import e6.HttpMediaDrmCallback
import e6.MediaDrmCallback
import e6.MediaDrmCallbackException
import java.util.UUID
import o5.l_2
import r5.ConditionVariable
import u5.DataSource

/**
 * The key request is routed through drmRequestDelegate, while provisioning always goes straight to
 * HTTP.
 */
internal class ExoHttpMediaDrmDelegate (
    private val contentUrl: String,
    private val defaultLicenseUrl: String,
    dataSourceFactory: DataSource.Factory,
    private val drmRequestDelegate: DRMDelegate,
    private val listener: PlayerAdapter.Listener? = null,
    private val httpMediaDrmCallback: HttpMediaDrmCallback = HttpMediaDrmCallback(defaultLicenseUrl, dataSourceFactory)
) : MediaDrmCallback  {

    private val conditionVariable = ConditionVariable()

    private fun toDRMKeyRequest(request: ExoMediaDrm.KeyRequest, uuid: UUID): DRMKeyRequest {
        val requestHeaders = mutableMapOf<String, String>().apply {
            val contentType = when (uuid) {
                l_2.e -> "text/xml"
                l_2.c -> "application/json"
                else -> "application/octet-stream"
            }
            put("Content-Type", contentType)
            // Only the scheme matching l_2.e also gets a SOAPAction header.
            if (l_2.e == uuid) {
                put("SOAPAction", "http://schemas.microsoft.com/DRM/2007/03/protocols/AcquireLicense")
            }
        }
        return DRMKeyRequest(
            licenseServerUrl = request.b().ifEmpty { defaultLicenseUrl },
            payload = request.a(),
            requestHeaders = requestHeaders
        )
    }

    override fun executeKeyRequest(uuid: UUID, request: ExoMediaDrm.KeyRequest): ByteArray {
        // Written by the callback, possibly on another thread, and read only after
        // conditionVariable.a() returns.
        var keyBytes = byteArrayOf()
        var requestError: Error? = null
        // Must run before the delegate is called, so a callback that answers synchronously is not
        // lost.
        conditionVariable.e()
        drmRequestDelegate.onKeyResponseRequired(contentUrl, toDRMKeyRequest(request, uuid)) { bytes, error ->
            keyBytes = bytes ?: byteArrayOf()
            requestError = error
            conditionVariable.g()
        }
        // Waits until the delegate has answered the key request.
        conditionVariable.a()
        // A MediaDrmCallbackException wrapped in an ExceptionalError is rethrown unchanged. Any
        // other error is thrown as ErrorfulException, and the listener hears about it only when
        // internalError is set.
        return requestError?.let { error ->
            (error as? ExceptionalError)?.internalException?.let { internalException ->
                if (internalException is MediaDrmCallbackException) throw internalException
            }
            error.internalError?.also { listener?.onError(error) }
            throw ErrorfulException(error)
        } ?: if (keyBytes.isEmpty()) httpMediaDrmCallback.executeKeyRequest(uuid, request) else keyBytes
    }

    @Throws(MediaDrmCallbackException::class)
    override fun executeProvisionRequest(uuid: UUID, request: ExoMediaDrm.ProvisionRequest): ByteArray {
        return httpMediaDrmCallback.executeProvisionRequest(uuid, request)
    }

}
