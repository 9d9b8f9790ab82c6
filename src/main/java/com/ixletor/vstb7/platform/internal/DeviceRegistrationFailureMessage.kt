/*
 * Builds a device registration failure message lazily, so the given result is turned into a string
 * only when the message is invoked.
 */
package com.ixletor.vstb7.platform.internal

import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.platform.model.ClientRegistrationToken

internal class DeviceRegistrationFailureMessage(private val result: Result<ClientRegistrationToken, out Error>) : () -> String {
    override fun invoke(): String = "device_registration_failure: $result"
}
