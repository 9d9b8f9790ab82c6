/*
 * Formats a license-info fetch error message. The wrapped result must be a Result.Failure, because
 * invoke casts it and a success would throw ClassCastException.
 */
package com.ixletor.vstb7.player.offline.internal.exo

import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.player.offline.model.LicenseInfo

private class LicenseInfoFetchErrorLog(private val result: Result<LicenseInfo, Error>) : () -> String {
    override fun invoke() = "DUAL LICENSE EXPIRY:  Error during license info fetch: ${(result as Result.Failure).value}"
}
